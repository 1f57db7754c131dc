package com.raldaro.common.wizard;

/**
 * This class allows the definition of both graphical summary
 * actions and console summary actions.
 *
 * @param <Void>
 */
public abstract class SummaryAction<Void>
{
    /**
     * Executes the action and returns a result.
     * @throws Exception Any exceptions can be thrown by the client's code.
     */
    public abstract Void runUIAction() throws Exception;
    
    /**
     * Executes the action and returns a result.
     * @throws Exception Any exceptions can be thrown by the client's code.
     */
    public abstract Void runConsoleAction() throws Exception;
}
