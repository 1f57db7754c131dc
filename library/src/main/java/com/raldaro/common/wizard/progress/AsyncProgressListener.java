/*
 * Notified when a running task is cancelled, as the progress dialog's Cancel button does.
 */
package com.raldaro.common.wizard.progress;

public interface AsyncProgressListener
  {
    void cancelled();
  }
