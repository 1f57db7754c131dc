package com.raldaro.common.wizard;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Swing helpers for the wizard's dialogs.
 */
public class GUIHelper
{
    /**
     * Runs a task on the Swing event thread and waits for it; on the event thread itself the task
     * runs at once. An exception of the task is thrown here. An interrupt ends the wait and is
     * kept in the thread's interrupt flag.
     */
    public static void invokeAndWait(Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            task.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(task);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException e)
        {
            // Runnable.run throws nothing checked
            if (e.getCause() instanceof Error)
            {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        }
    }
}
