/*
 * Localizable exception for a config value that fails validation. The constructors differ in
 * whether a source class is passed along with the token and whether a cause is kept.
 */
package com.raldaro.common.config;

import com.raldaro.common.util.LocalizableException;

public class InvalidValueException extends LocalizableException
{
    public InvalidValueException(String msgToken, Object[] msgArgs)
    {
        super(msgToken, msgArgs);
    }

    public InvalidValueException(String token, String arg0)
    {
        super(token, arg0);
    }

    public InvalidValueException(Class source, String token, String arg0)
    {
        // A single argument is wrapped in a one-element array for the message.
        super(source, token, new Object[] { arg0 });
    }

    public InvalidValueException(Class source, String token, String arg0, Throwable causedBy)
    {
        super(source, token, new Object[] { arg0 }, causedBy);
    }

    public InvalidValueException(Class source, String token, Object[] args)
    {
        super(source, token, args);
    }

    public InvalidValueException(Class source, String token, Object[] args, Throwable causedBy)
    {
        super(source, token, args, causedBy);
    }
}
