/*
 * Prints a task's progress as text in tenths, such as "0%... 10%... ", and ends with "100%
 * finished". Subclasses decide what setResult does, and cancel listeners are ignored.
 */
package com.raldaro.common.wizard.progress;

import java.io.PrintStream;

public abstract class ProgressText<T> implements AsyncProgress<T>
  {
    private final PrintStream mOutput;
    private double mCurrentSteps;
    private double mCurrentStep;
    private double mNextMessageStep;

    public ProgressText(PrintStream output)
      {
        mOutput = output;
      }

    public void startTask(String description, int steps)
      {
        mOutput.println(description);
        mCurrentSteps = steps;
        mCurrentStep = 0;
        // Example: with 50 steps the first mark is 5. Reaching 17 prints "34%... " and moves the
        // mark only to 10, so reaching 18 then prints "36%... ", because the mark moves by one
        // tenth per call.
        mNextMessageStep = mCurrentSteps / 10;
        mOutput.print("0%... ");
      }

    public void incrementTask(int steps)
      {
        if (mCurrentSteps == 0)
          {
            return;
          }

        mCurrentStep += steps;

        if (mCurrentStep >= mCurrentSteps)
          {
            mOutput.println("100% finished");
            mOutput.println();
            // Zeroing the total makes later increments return early, and finish does not print
            // again because the step count is not below zero.
            mCurrentSteps = 0;
          }
        else if (mCurrentStep >= mNextMessageStep)
          {
            mOutput.print("" + (int) ((mCurrentStep / mCurrentSteps) * 100.0) + "%... ");
            mNextMessageStep += (mCurrentSteps / 10);
          }
      }

    public void finish()
      {
        if (mCurrentStep < mCurrentSteps)
          {
            mOutput.println("100% finished");
            mCurrentSteps = 0;
          }
      }

    public void addCancelListener(AsyncProgressListener l)
      {
      }

    public void removeCancelListener(AsyncProgressListener l)
      {
      }
  }
