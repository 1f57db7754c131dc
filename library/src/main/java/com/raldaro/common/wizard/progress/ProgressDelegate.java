/*
 * A task run with a progress sink, together with the callback that receives its result.
 */
package com.raldaro.common.wizard.progress;

public interface ProgressDelegate<T>
  {
    void run(AsyncProgress<T> progress);

    void finished(T result);
  }
