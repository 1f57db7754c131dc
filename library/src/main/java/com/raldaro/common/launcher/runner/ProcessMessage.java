/*
 * Converts between a ProcessNativeImpl and the transport Message used for process-runner commands.
 * The first constructor wraps a process and a command so that encodeMessage can write it out as
 * escaped, newline-separated fields. The second decodes a received Message into a name, UUID, exit
 * code and text, with no process attached. Both reject types outside QCN_RUNNER_OK (7) to
 * QCN_RUNNER_MSG (13), and encodeMessage works only on instances built the first way.
 */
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
 * Encodes or decodes a message from some sort of Process object.
 * <br>
 * The format of a valid message is:
 * <pre>
 *   name\n
 *   ID\n
 *   executable\n
 *   working-dir\n
 *   #num-args\n
 *   arg1\n
 *   arg2\n
 *   argN\n
 *   #num-of-env\n
 *   env1\n
 *   env2\n
 *   envN\n
 * </pre>
 * The newline character will be escaped in what is sent (replaced with
 * `\n').  The #num fields are displayed for the benefit of the decoder.
 */
class ProcessMessage
{
    private static final LogCategory CAT = LogCategory.getInstance(ProcessMessage.class);

    /**
     * Null for decoded messages; encodeMessage checks this and refuses to encode without a source
     * process.
     */
    private final ProcessNativeImpl mProcess;
    
    private int                     mCommand   = Integer.MIN_VALUE;
    private String                  mMessage;
    private String                  mName;
    private UUID                    mId;
    /**
     * Integer.MIN_VALUE means no exit code was carried, and toString then leaves the exit code
     * out.
     */
    private int                     mExitCode  = Integer.MIN_VALUE;
    
    ProcessMessage(ProcessNativeImpl process, int command)
    {
        // The range is inclusive, so 7 and 13 pass while 6 or 14 throw IllegalArgumentException.
        if (command < MessageConstants.QCN_RUNNER_OK || command > MessageConstants.QCN_RUNNER_MSG) {
            throw new IllegalArgumentException("The command " + command + " is not in the range allowed " +
                                               "for process runner messages");
        }
        
        mProcess = process;
        mName    = mProcess.getName();
        mCommand = command;
        mId      = process.getId(); 
    }
    
    ProcessMessage(Message msg) throws InvalidMessageException
    {
        mProcess = null;
        
        // Same inclusive 7 to 13 range as the other constructor, but raised as the checked
        // InvalidMessageException so the receiver can drop the message.
        if (msg.getType() < MessageConstants.QCN_RUNNER_OK || msg.getType() > MessageConstants.QCN_RUNNER_MSG) {
            throw new InvalidMessageException("Received a process runner message with an unknown " +
                                              "command: " + msg.getType() + ". The message will be " +
                                              "ignored.");
        }
        
        decodeMessage(msg);        
    }
    
    int getCommand()
    {
        return mCommand;
    }
    
    String getMessage()
    {
        return mMessage;
    }
    
    String getName()
    {
        // Falls back to the attached process's name when no name is set; decoded instances have no
        // process, so they return the decoded name as is.
        if (mName == null && mProcess != null) {
            return mProcess.getName();
        } else {
            return mName;
        }
    }
    
    UUID getId()
    {
        return mId;
    }
    
    int getExitCode()
    {
        return mExitCode;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(getName());
        if (mMessage != null) {
            buffer.append(", message: ");
            buffer.append(mMessage);
        }
        if (mExitCode != Integer.MIN_VALUE) {
            buffer.append(", exit code: ");
            buffer.append(mExitCode);
        } 
        buffer.append("]");
        return buffer.toString();
    }
    
    private void decodeMessage(Message msg) throws InvalidMessageException
    {
        mCommand = msg.getType();
        // The payload is read line by line, each readLine taking the next field in order, after
        // getDataAsString has dropped one trailing NUL.
        BufferedReader buf = new BufferedReader(new StringReader(msg.getDataAsString()));
        
        try {            
            mName = buf.readLine();
            if (mName == null) { throw new InvalidMessageException("No name in message"); }
            
            String id = buf.readLine();
            if (id == null) { throw new InvalidMessageException("No ID in the message"); }
            // A malformed ID line makes UUID.fromString throw IllegalArgumentException, which is
            // not wrapped in InvalidMessageException.
            mId = UUID.fromString(id);
            
            //  The exit code line must be present but may be blank, in which
            //  case no exit code is recorded.
            //
            String exitcode_text = buf.readLine();
            if (exitcode_text == null) { 
                throw new InvalidMessageException("Invalid message format, no line for the exit code"); 
            }
            
            // A blank line leaves mExitCode at Integer.MIN_VALUE; "42" gives 42, and a non-numeric
            // value such as "abc" is logged and recorded as 1.
            if (exitcode_text.trim().length() > 0) {
                try {
                    mExitCode = Integer.parseInt(exitcode_text);
                }
                catch (NumberFormatException nfe) {
                    CAT.log("badExitCode", new Object [] {mName, exitcode_text}, nfe);
                    mExitCode = 1;
                }
            }
            
            //  Only the first line of the message text is read.
            mMessage = buf.readLine();
        }
        
        catch (IOException ioe) {
            // Read failures are rewrapped so callers only handle InvalidMessageException, with the
            // original IOException kept as the cause.
            InvalidMessageException ive 
                = new InvalidMessageException("Could not read required fields from the message");
            ive.initCause(ioe);
            throw ive;
        }
        
        CommonFileUtil.close(buf);
    }
        
    Message encodeMessage()
    {
        if (mProcess == null) {
            throw new IllegalStateException("Cannot encode a message where no Process object was provided");
        }
        
        StringWriter writer = new StringWriter();
        // Fields go out in the order name, ID, executable and absolute working directory, followed
        // by the counted argument and environment lists.
        writer.write(mProcess.getName() + "\n");
        writer.write(mProcess.getId().toString() + "\n");
        writer.write(mProcess.getExecutable() + "\n");
        writer.write(mProcess.getDir().getAbsolutePath() + "\n");
        
        // Each list is preceded by its element count so the reader knows how many lines follow,
        // e.g. arguments ("a","b") become "2\na\nb\n".
        writer.write(mProcess.getArgs().size() + "\n");
        for (Iterator it = mProcess.getArgs().iterator(); it.hasNext();)
        {
            StringBuffer next = new StringBuffer((String)it.next());
            // The regex matches each newline and the replacement writes a literal backslash
            // followed by n, so a value such as x, newline, y travels as the single line "x\ny".
            String value = next.toString().replaceAll("\\n", "\\\\n"); 
            writer.write(value + "\n");
        }
        
        writer.write(mProcess.getEnv().size() + "\n");
        for (Iterator it = mProcess.getEnv().iterator(); it.hasNext();)
        {
            StringBuffer next = new StringBuffer((String)it.next());
            String value = next.toString().replaceAll("\\n", "\\\\n"); 
            writer.write(value + "\n");
        }

        CommonFileUtil.close(writer);
        // getBytes uses the platform default charset, and the command given at construction
        // becomes the message type.
        return new Message(mCommand, writer.getBuffer().toString().getBytes());
    }

    /**
     * Checked exception for payloads that fail decoding or carry an out-of-range command; its
     * three constructors take a message, a cause, or both.
     */
    public static final class InvalidMessageException extends ProcessException
    {
        private static final long serialVersionUID = 1L;
        
        public InvalidMessageException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public InvalidMessageException(String message)
        {
            super(message);
        }
        
        public InvalidMessageException(Throwable cause)
        {
            super(cause);
        }
    }
}
