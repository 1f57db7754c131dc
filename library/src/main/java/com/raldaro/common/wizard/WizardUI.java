/*
 * Base for the wizard front ends. It holds the ordered steps, the summary items they produce and
 * the actions to run once the wizard is done. applyChanges walks the steps in order and gives each
 * a fresh SummaryItem as its context, so every message and error lands in mSummaries. Subclasses
 * build the items, collect input, show the summary and decide how each action runs.
 * runSummaryActions runs the actions only if no item holds an error.
 */
package com.raldaro.common.wizard;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class WizardUI<T>
  {
    private static final LogCategory CAT = LogCategory.getInstance(WizardUI.class);

    private final List<WizardStep<T>> mSteps = CollectionUtils.newArrayList();
    private final List<SummaryItem> mSummaries = CollectionUtils.newArrayList();
    private final List<SummaryAction<Void>> mActions = CollectionUtils.newArrayList();

    public void addStep(WizardStep<T> step)
      {
        mSteps.add(step);
      }

    /**
     * Errors raised outside any step go into their own item labelled "Error", which getErrors then
     * counts like any other item.
     */
    public void addError(String error, Throwable ex)
    {
      SummaryItem summaryItem = createSummaryItem("Error");
      summaryItem.addError(error, ex);
      mSummaries.add(summaryItem);
    }

    public void addSummaryAction(SummaryAction<Void> action)
      {
        mActions.add(action);
      }

    /**
     * Prepares the UI steps for the current user interface.
     *
     * This default implementation does nothing.
     *
     * @param customizer - A customizer that provides a resource to allow for further modification of UI elements
     */
    public void prepareUISteps(WizardUICustomizer customizer)
    {

    }


    public abstract boolean getUserInput();

    public abstract void showSummary();

    public void applyChanges(T config)
      {
        for (WizardStep<T> step : getSteps())
          {
            // Each call of getSummaryItem creates and registers a new item, so two steps with the
            // same label get separate items.
            SummaryItem summaryItem = getSummaryItem(step.getLabel());
            step.applyChanges(config, summaryItem);
          }
      }

    /**
     * The item is registered before it is returned, so anything the caller adds to it later is
     * already visible to getSummaries and getErrors.
     */
    public SummaryItem getSummaryItem(String label)
      {
        SummaryItem retval = createSummaryItem(label);
        mSummaries.add(retval);
        return retval;
      }

    protected abstract SummaryItem createSummaryItem(String label);

    protected List<WizardStep<T>> getSteps()
      {
        return Collections.unmodifiableList(mSteps);
      }

    protected List<SummaryAction<Void>> getSummaryActions()
      {
        return Collections.unmodifiableList(mActions);
      }

    protected void runSummaryActions()
      {
        // The error check runs once, before the loop, so an action that fails does not stop the
        // later ones; only an interrupt does.
        if ((getErrors().size() == 0) && (getSummaryActions().size() > 0))
          {
            // A single-thread executor, with future.get called right after each submit, runs the
            // actions one at a time, in order, on a thread apart from the caller.
            ExecutorService service = Executors.newSingleThreadExecutor();
            for (final SummaryAction<Void> action : getSummaryActions())
              {
                try
                  {
                    Future<Void> future = service.submit(new Callable<Void>()
                    {
                      public Void call() throws Exception
                      {
                        return callSummaryAction(action);
                      }
                    });
                    future.get();
                  }
                catch (InterruptedException e)
                {
                  CAT.ignoreException("Interrupted while waiting for summary action to complete", e);
                  addError(CAT.getMessage("summaryActionInterrupted", new Object[0], e).getMessage(), e);
                  // Restores the interrupt flag that InterruptedException cleared, so that callers
                  // further up still see it, then skips the remaining actions.
                  Thread.currentThread().interrupt();
                  break;
                }
                catch (ExecutionException e)
                {
                  // The exception thrown by the action is the cause of the ExecutionException; its
                  // message is recorded as a new "Error" item and the loop moves on to the next
                  // action.
                  CAT.ignoreException("Error during SummaryAction execution", e);
                  addError(CAT.getMessage("summaryActionExecException", new Object[]{e.getLocalizedMessage()}, e).getMessage(), e);
                }
                catch (Exception ex)
                {
                  CAT.ignoreException("Error during SummaryAction execution", ex);
                  addError(CAT.getMessage("summaryActionExecException", new Object[]{ex.getLocalizedMessage()}, ex).getMessage(), ex);
                }
              }
            service.shutdown();
          }
      }

    protected abstract Void callSummaryAction(SummaryAction<Void> action) throws Exception;

    protected List<SummaryItem> getSummaries()
      {
        return Collections.unmodifiableList(mSummaries);
      }

    protected List<SummaryItem.Error> getErrors()
      {
        // Builds a fresh list on each call, flattening every item's errors in the order the items
        // were added.
        final List<SummaryItem.Error> retval = CollectionUtils.newArrayList();
        for (SummaryItem summary : getSummaries())
          {
           retval.addAll(summary.getErrors());
          }
        return retval;
      }

  }
