package com.raldaro.common.wizard;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.wizard.progress.ProgressDelegate;
import com.raldaro.common.wizard.progress.ProgressText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.ResourceBundle;

/**
 * HeadlessWizardUI provides a UI for a wizard using a text-based console to collect user input.  
 * 
 * @param <T> The class of the object that will store the collected user configuration.
 */
class HeadlessWizardUI<T> extends WizardUI<T>
{
    /**
     * Category of this class for writing to the logger
     */
    private static final LogCategory CAT = LogCategory.getInstance(HeadlessWizardUI.class);
    
    private final ResourceBundle mBundle;

    /**
     * @param bundle The resource bundle containing localized values used by the UI.
     */
    public HeadlessWizardUI(ResourceBundle bundle)
    {
        mBundle = bundle;
    }
    
    @Override
    public boolean getUserInput()
    {
        // Wraps System.in and is never closed, because closing it would also close standard input.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        PrintStream out = System.out;
    
        try
        {
            // Loop through each step in the wizard getting user input
            List<WizardStep<T>> steps = getSteps();
            for (int currentStep = 0; currentStep < steps.size();)
            {
                WizardStep<T> step = steps.get(currentStep);
    
                out.println();
                out.println();
                out.println();
                out.println(step.getLabel());
                out.println("===============================================================================");
                
                // A step returns true to move forward and false to go back one step, for example
                // when the user typed "back". Back on the first step asks that step again.
                if (step.getUserInput(in, out))
                {
                    currentStep++;
                }
                else if (currentStep > 0)
                {
                    currentStep--;
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException ends the wizard as cancelled, including the end-of-input error from
            // ConsoleHelper.readLine.
            CAT.ignoreException("IO exceptions cancel the wizard", e);
            return false;
        }
    
        return true;
    }
    
    @Override
    public void applyChanges(T cfg)
    {
        System.out.println();
        System.out.println();
        System.out.println("Beginning work ...");
        System.out.println("===============================================================================");
        // The banner is printed before the work starts, so it precedes any output the work
        // produces.
        super.applyChanges(cfg);
    }
    
    @Override
    public void showSummary()
    {
        runSummaryActions();
        
        List<SummaryItem.Error> errors = getErrors();
        if (!errors.isEmpty())
        {
            System.out.println(mBundle.getString("errorsEncountered") + ":");
            for (SummaryItem.Error error : errors)
            {
                System.out.println("ERROR: " + error.getText());
            }
            System.out.println();
        }
    }
    
    @Override
    protected Void callSummaryAction(SummaryAction<Void> action) throws Exception
    {
        return action.runConsoleAction();
    }
    
    @Override
    protected SummaryItem createSummaryItem(String label)
    {
        PrintStream out = System.out;
        return new HeadlessSummaryItem(label, out);
    }
    
    private static class HeadlessSummaryItem extends SummaryItem
    {
        private final PrintStream mOut;
        
        public HeadlessSummaryItem(String label, PrintStream out)
        {
            super(label);
            mOut = out;
        }
        
        @Override
        public void addSummary(String text)
        {
            // The summary is recorded by the superclass and also echoed at once, so console users
            // see it while the work runs.
            super.addSummary(text);
            mOut.println();
            mOut.println(text);
        }
        
        @Override
        public void addError(String message, Throwable throwable)
        {
            super.addError(message, throwable);
            mOut.println();
            mOut.println(message);
        }
        
        public <V> void execute(String label, ProgressDelegate<V> delegate)
        {
            ProgressText<V> progress = new ProgressText<V>(mOut)
            {
                public void setResult(V result)
                {
                    delegate.finished(result);
                }
            };
            // run is called on the current thread, so execute returns only after the delegate has
            // finished.
            delegate.run(progress);
        }
    }
}
