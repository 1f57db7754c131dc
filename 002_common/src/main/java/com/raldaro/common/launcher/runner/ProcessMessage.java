package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.launcher.message.MessageConstants;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.UUID;

/**
 * The CoreMessages for the process runner are a bit hard to deal with, both for
 * senders and for receivers. This class collects together some of that logic so
 * that both sending and receiving is a bit easier.
 */
class ProcessMessage
{
    private static final LogCategory CAT =
        LogCategory.getInstance(com.raldaro.common.launcher.runner.ProcessMessage.class);
    
    /**
     * Set only for outgoing messages. It is null for messages parsed from a Message, which
     * therefore cannot be encoded.
     */
    private final Process mProcess;
    private int mCommand = Integer.MIN_VALUE;
    private String mMessage;
    private String mName;
    private UUID mId;
    /**
     * Integer.MIN_VALUE when the message carries no exit code.
     */
    private int mExitCode = Integer.MIN_VALUE;
    
    public static final class InvalidMessageException extends ProcessException
    {
        private static final long serialVersionUID = 1L;
        
        public InvalidMessageException(final String msg, final Throwable t)
        {
            super(msg, t);
        }
        
        public InvalidMessageException(final String msg)
        {
            super(msg);
        }
        
        public InvalidMessageException(final Throwable t)
        {
            super(t);
        }
    }
    
    /**
     * Creates a ProcessMessage for execution.
     * 
     * @param process
     *            the process requesting the message.
     * @param command
     *            the command to insert in the message.
     */
    ProcessMessage(final Process process, final int command)
    {
        // Only commands from QCN_RUNNER_OK to QCN_RUNNER_MSG (7 to 13) are accepted.
        if ((command < MessageConstants.QCN_RUNNER_OK) ||
            (command > MessageConstants.QCN_RUNNER_MSG))
        {
            throw new IllegalArgumentException("The command " + command +
                                               " is not in the range allowed for " +
                                               "process runner messages");
        }
        
        this.mProcess = process;
        this.mName = this.mProcess.getName();
        this.mCommand = command;
        this.mId = process.getId();
    }
    
    /**
     * Creates a ProcessMessage for parsing an incoming {@link Message}.
     * 
     * @param msg
     *            the {@link Message} object to parse for useful information.
     * 
     * @throws InvalidMessageException
     *             if the provided message cannot be parsed to produce the
     *             necessary fields.
     */
    ProcessMessage(final Message msg) throws InvalidMessageException
    {
        this.mProcess = null;
        
        // First make sure the message is within our expected commands.
        if ((msg.getType() >= MessageConstants.QCN_RUNNER_OK) &&
            (msg.getType() <= MessageConstants.QCN_RUNNER_MSG))
        {
            // Parse the data within the message for pay loads.
            decodeMessage(msg);
        }
        else
        {
            throw new InvalidMessageException("Received a process runner " +
                                              "message with an unknown command: " +
                                              msg.getType() +
                                              ". The message will be ignored.");
        }
    }
    
    int getCommand()
    {
        return this.mCommand;
    }
    
    String getMessage()
    {
        return this.mMessage;
    }
    
    /**
     * Falls back to the process name when no name was set.
     */
    String getName()
    {
        if ((this.mName == null) && (this.mProcess != null))
        {
            return this.mProcess.getName();
        }
        
        return this.mName;
    }
    
    UUID getId()
    {
        return this.mId;
    }
    
    int getExitCode()
    {
        return this.mExitCode;
    }
    
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        
        buffer.append("[");
        buffer.append(this.getName());
        if (this.mMessage != null)
        {
            buffer.append(", message: ");
            buffer.append(this.mMessage);
        }
        
        if (this.mExitCode != Integer.MIN_VALUE)
        {
            buffer.append(", exit code: ");
            buffer.append(this.mExitCode);
        }
        buffer.append("]");
        
        return buffer.toString();
    }
    
    /**
     * The incoming payload has one field per line: name, process UUID, exit code, then an optional
     * message line. The exit code line must exist but may be blank, and a missing message line
     * leaves the message null. Lines after the fourth are ignored. For example, lines "worker", an
     * ID, "3" and "finished" give exit code 3 and message "finished". With a blank third line, the
     * exit code stays Integer.MIN_VALUE.
     */
    private void decodeMessage(final Message msg)
        throws InvalidMessageException
    {
        this.mCommand = msg.getType();
        
        // Decode the message line by line.
        final BufferedReader buf =
            new BufferedReader(new StringReader(msg.getDataAsString()));
        
        try
        {
            // The name is always expected, no matter the command.
            this.mName = buf.readLine();
            if (this.mName == null)
            {
                throw new InvalidMessageException("No name in message");
            }
            
            // The process ID is always expected.
            final String id = buf.readLine();
            if (id == null)
            {
                throw new InvalidMessageException("No ID in the message");
            }
            // UUID.fromString throws IllegalArgumentException for a malformed ID, and it
            // propagates as is, not as InvalidMessageException.
            this.mId = UUID.fromString(id);
            
            // The exit code line is required; it may be blank.
            final String exitcode_text = buf.readLine();
            if (exitcode_text == null)
            {
                throw new InvalidMessageException("Invalid message format, no " +
                                                  "line for the exit code");
            }
            else if (exitcode_text.trim().length() > 0)
            {
                try
                {
                    // The untrimmed text is parsed, so a padded value such as " 3" fails here and
                    // becomes 1.
                    this.mExitCode = Integer.parseInt(exitcode_text);
                }
                catch (final NumberFormatException nfe)
                {
                    // Treat an unparseable exit code as a failure.
                    CAT.log("badExitCode", new Object[] { this.mName,
                                                         exitcode_text }, nfe);
                    
                    this.mExitCode = 1;
                }
            }
            
            // The message should come on the last line.
            this.mMessage = buf.readLine();
        }
        catch (final IOException ioe)
        {
            final InvalidMessageException ive =
                new InvalidMessageException("Could not read required " +
                                            "fields from the message");
            // The cause is attached afterwards because this constructor takes none.
            ive.initCause(ioe);
            throw ive;
        }
        
        CommonFileUtil.close(buf);
    }
    
    /**
     * The outgoing format has one field per line: name, UUID, working directory, stdout path,
     * stderr path, argument count, the arguments, environment count, then the environment entries.
     * Dir, stdout, stderr and args must be set, or a NullPointerException is thrown.
     */
    Message encodeMessage()
    {
        if (this.mProcess == null)
        {
            throw new IllegalStateException("Cannot encode a message where " +
                                            "no Process object was provided");
        }
        
        final StringWriter writer = new StringWriter();
        
        writer.write(this.mProcess.getName() + "\n");
        writer.write(this.mProcess.getId().toString() + "\n");
        writer.write(this.mProcess.getDir().getAbsolutePath() + "\n");
        writer.write(this.mProcess.getStdoutFile().getAbsolutePath() + "\n");
        writer.write(this.mProcess.getStderrFile().getAbsolutePath() + "\n");
        writer.write(this.mProcess.getArgs().size() + "\n");
        
        for (final Iterator it = this.mProcess.getArgs().iterator(); it.hasNext();)
        {
            String value = (String)it.next();
            // Embedded newlines become the two characters backslash and n, so each value stays on
            // one line and the counts match the lines that follow. For example, "a", newline, "b"
            // is written as a\nb.
            value = value.replaceAll("\\n", "\\\\n");
            
            writer.write(value + "\n");
        }
        
        writer.write(this.mProcess.getEnv().size() + "\n");
        
        for (final Iterator it = this.mProcess.getEnv().iterator(); it.hasNext();)
        {
            String value = (String)it.next();
            value = value.replaceAll("\\n", "\\\\n");
            
            writer.write(value + "\n");
        }
        
        CommonFileUtil.close(writer);
        
        // Payload bytes use the platform default charset.
        return new Message(this.mCommand, writer.getBuffer().toString().getBytes());
    }
}
