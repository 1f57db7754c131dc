package com.raldaro.common.config.parser;

import com.obnero.pas.sandbox.antlr.RecognitionException;

/**
 * Reports a failure in turning a token into a value (a bad number or regular expression) at the
 * token's position. The failure is the cause.
 */
public class WrappingRecognitionException extends RecognitionException
{
    public WrappingRecognitionException(Throwable cause, String file, int line, int col)
    {
        super(cause.toString(), file, line, col);
        initCause(cause);
    }

    private static final long serialVersionUID = 1L;
}
