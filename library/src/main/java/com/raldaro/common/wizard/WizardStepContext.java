/*
 * A step receives this callback while applying changes, to report summaries and errors and to run
 * long tasks with progress.
 */
package com.raldaro.common.wizard;

import com.raldaro.common.wizard.progress.ProgressDelegate;

public interface WizardStepContext
  {
    void addSummary(String summary);

    void addError(String summary, Throwable ex);

    <T> void execute(final String stepText, ProgressDelegate<T> delegate);
  }
