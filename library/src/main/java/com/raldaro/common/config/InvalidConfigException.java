/*
 * Checked, localizable exception for a config that exists but cannot be parsed or understood. It
 * is keyed either by file or by config name. The RecognitionException variants pick a message
 * token that also carries line and column; the others pass only the cause's message.
 */
package com.raldaro.common.config;

import com.raldaro.common.util.LocalizableException;
import com.obnero.pas.sandbox.antlr.RecognitionException;

import java.io.File;

/**
 * A configuration file was found but is invalid and cannot be parsed or
 * understood by the application.
 */
public class InvalidConfigException extends LocalizableException
{
    public InvalidConfigException(File file, Throwable causedBy)
    {
        super("invalidConfigFile", new Object[] {file, causedBy.getLocalizedMessage()}, causedBy);
    }

    public InvalidConfigException(File file, RecognitionException causedBy)
    {
        // Line and column are boxed so the message arguments can hold them as objects.
        super("invalidConfigFileAt", new Object[] {file, new Integer(causedBy.getLine()), new Integer(causedBy.getColumn()), causedBy.getLocalizedMessage()}, causedBy);
    }

    public InvalidConfigException(String name, Throwable causedBy)
    {
        super("invalidConfig", new Object[] {name, causedBy.getLocalizedMessage()}, causedBy);
    }

    public InvalidConfigException(String name, RecognitionException causedBy)
    {
        super("invalidConfigAt", new Object[] {name, new Integer(causedBy.getLine()), new Integer(causedBy.getColumn()), causedBy.getLocalizedMessage()}, causedBy);
    }
}
