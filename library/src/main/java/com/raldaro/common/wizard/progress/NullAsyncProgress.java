/*
 * A progress sink that discards every call, including the result given to setResult, and never
 * reports cancellation.
 */
package com.raldaro.common.wizard.progress;

public class NullAsyncProgress<T> implements AsyncProgress<T>
  {
    public void startTask(String description, int steps)
      {
      }

    public void updateTask(int step)
      {
      }

    public void setResult(T result)
      {
      }

    public void addCancelListener(AsyncProgressListener l)
      {
      }

    public void removeCancelListener(AsyncProgressListener l)
      {
      }

    public void incrementTask(int steps)
      {
      }

    public void finish()
      {
      }
  }
