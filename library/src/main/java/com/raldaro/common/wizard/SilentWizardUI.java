package com.raldaro.common.wizard;

import com.raldaro.common.wizard.progress.AsyncProgress;
import com.raldaro.common.wizard.progress.AsyncProgressListener;
import com.raldaro.common.wizard.progress.ProgressDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * SilentWizardUI runs the steps without any visible UI and reports errors
 * to standard output.  No user input is requested.  This is intended for
 * automated tasks executed from scripts.
 * 
 * @param <T> The class of the object that will store the collected user configuration.
 */
public class SilentWizardUI<T> extends WizardUI<T>
{
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final ResourceBundle mBundle;
    
    /**
     * Creates a new silent UI with the given resource bundle to draw
     * information from.
     * 
     * @param bundle Resource bundle to use when pulling information
     *      about the specific operation.
     */
    public SilentWizardUI(ResourceBundle bundle)
    {
        mBundle = bundle;
    }

    /**
     * No step is asked for input. Returning true lets the wizard proceed as if every step had been
     * completed.
     */
    @Override
    public boolean getUserInput()
    {
        // No UI at all, no response from the user
        return true;
    }

    @Override
    public void showSummary()
    {
        runSummaryActions();
        
        List<SummaryItem.Error> errors = getErrors();
        if (!errors.isEmpty())
        {
            // The header line has no exception, so no stack trace follows it.
            logText(mBundle.getString("errorsEncountered"), null);
            for (SummaryItem.Error error : errors)
            {
                logText(error.getText(), error.getException());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.raldaro.common.wizard.WizardUI#callSummaryAction(com.raldaro.common.wizard.SummaryAction)
     */
    @Override
    protected Void callSummaryAction(SummaryAction<Void> action) throws Exception
    {
        return action.runConsoleAction();
    }
    
    private void logText(String text, Throwable t)
    {
        String timestamp = DATE_FORMAT.format(new Date());
        String threadName = Thread.currentThread().getName();
        
        // Produces lines like "<timestamp> ERROR [main] text", with the timestamp in yyyy-MM-dd
        // HH:mm:ss.SSS form.
        System.out.println(String.format("%s ERROR [%s] %s", timestamp, threadName, text));
        if (t != null)
        {
            // The stack trace goes to standard output, the same stream as the log line, so the two
            // stay together.
            t.printStackTrace(System.out);
        }
    }

    /* (non-Javadoc)
     * @see com.raldaro.common.wizard.WizardUI#createSummaryItem(java.lang.String)
     */
    @Override
    protected SummaryItem createSummaryItem(String label)
    {
        return new SummaryItem(label)
            {
                @Override
                public <V> void execute(String label, ProgressDelegate<V> delegate)
                {
                    // Progress and cancel callbacks are ignored. Only setResult has an effect,
                    // passing the result to the delegate.
                    AsyncProgress<V> progress = new AsyncProgress<V>()
                    {
                        public void startTask(String description, int steps)
                        {
                            // Progress is not reported in silent mode.
                        }

                        public void incrementTask(int steps)
                        {
                            // Progress is not reported in silent mode.
                        }

                        public void finish()
                        {
                            // Progress is not reported in silent mode.
                        }

                        public void setResult(V result)
                        {
                            delegate.finished(result);
                        }

                        public void addCancelListener(AsyncProgressListener l)
                        {
                            // Cancellation is not supported in silent mode.
                        }

                        public void removeCancelListener(AsyncProgressListener l)
                        {
                            // Cancellation is not supported in silent mode.
                        }
                    };
                    // This runs on the calling thread, so execute returns only when the delegate
                    // is done.
                    delegate.run(progress);
                }
            };
    }
}
