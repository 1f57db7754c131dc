/*
 * Reports a property name seen twice as a parse error, carrying the file, line and column where it
 * appeared.
 */
package com.raldaro.common.config.parser;

import com.obnero.pas.sandbox.antlr.RecognitionException;

/**
 * A property name appears twice in one config.
 */
public class DuplicatePropertyException extends RecognitionException
{
    public DuplicatePropertyException(String name, String file, int line, int col)
    {
        // A name of timeout gives the message "Duplicate property 'timeout'".
        super("Duplicate property '" + name + "'", file, line, col);
    }

    private static final long serialVersionUID = 1L;
}
