/*
 * Collects, under one label, the summary lines and errors a wizard step reports through the
 * WizardStepContext callbacks, and logs each entry as it arrives. Subclasses supply execute.
 * Errors are exposed read-only so that WizardUI can gather them across all items.
 */
package com.raldaro.common.wizard;

import com.raldaro.common.log.LogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SummaryItem implements WizardStepContext
  {
    private static final LogCategory CAT = LogCategory.getInstance(SummaryItem.class);

    private final String mLabel;
    private final List<String> mSummaries;
    private final List<Error> mErrors;

    public SummaryItem(String name)
      {
        mSummaries = new ArrayList<String>(2);
        mErrors = new ArrayList<Error>(2);
        mLabel = name;
      }

    public String getLabel()
      {
        return mLabel;
      }

    public void addSummary(String summary)
      {
        CAT.log("summaryAdded",new Object[]{mLabel, summary});
        mSummaries.add(summary);
      }

    /**
     * The error is recorded even when ex is null, and the same throwable is both logged and kept
     * in the Error for later display.
     */
    public void addError(String summary, Throwable ex)
    {
      CAT.log("errorAdded", new Object[]{mLabel, summary}, ex);
      mErrors.add(new Error(summary, ex));
    }

    public List<Error> getErrors()
      {
        // This is a read-only view backed by the live list, so errors added later still show
        // through it.
        return Collections.unmodifiableList(mErrors);
      }

    /**
     * Pairs an error message with the throwable that caused it; the constructor checks neither for
     * null.
     */
    static final class Error
      {
        private final String mText;
        private final Throwable mThrowable;

        Error(String text, Throwable throwable)
          {
            mText = text;
            mThrowable = throwable;
          }

        public String getText()
          {
            return mText;
          }

        public Throwable getException()
          {
            return mThrowable;
          }
      }

  }
