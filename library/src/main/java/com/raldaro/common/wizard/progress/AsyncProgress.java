/*
 * Progress sink for a long task: start with a step count, advance, finish, deliver a result, and
 * register listeners for cancellation.
 */
package com.raldaro.common.wizard.progress;

public interface AsyncProgress<T>
  {
    void startTask(String description, int steps);

    void incrementTask(int steps);

    void finish();

    void setResult(T result);

    void addCancelListener(AsyncProgressListener l);

    void removeCancelListener(AsyncProgressListener l);

  }
