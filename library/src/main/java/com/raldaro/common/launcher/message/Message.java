package com.raldaro.common.launcher.message;

import com.raldaro.common.log.LogCategory;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The transport-level notion of a message.
 *
 */
public class Message
{
    private static final LogCategory CAT = LogCategory.getInstance(Message.class);

    private final int     mType;
    private final byte [] mData;
    private boolean       mResponseExpected = true;
    
    /**
     * Copies the array so later changes to the caller's array do not alter the message. A null
     * array stays null.
     */
    public Message(int type, byte [] data)
    {
        mType = type;
        if (data != null) {
            mData = new byte[data.length];
            System.arraycopy(data, 0, mData, 0, data.length);            
        } else {
            mData = null;
        }  
    }
    
    public int getType()
    {
        return mType;
    }
    
    /**
     * Returns a new copy on every call, so callers cannot change the stored bytes. Returns null
     * when the message has no data.
     */
    public byte [] getRawData()
    {
        if (mData != null) {
            byte [] result = new byte[mData.length];
            System.arraycopy(mData, 0, result, 0, mData.length);
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Returns null when the message has no data.
     */
    public String getDataAsString()
    {
        String result = null;
        if (mData != null) {
            byte [] converted = mData;
            
            //  Most C code uses NUL terminated strings.  To make decoding
            //  easier on the Java side only remove the trailing NUL byte
            //  from the input data (if it exists).
            if (mData.length > 1 && mData[mData.length - 1] == 0) {
                // Only one trailing NUL is dropped, and only when the data is longer than one
                // byte. For example, {'h','i',0} decodes to "hi", while a lone {0} is decoded as
                // is.
                converted = new byte[mData.length - 1];
                System.arraycopy(mData, 0, converted, 0, mData.length -1);
            }
            
            if (Charset.isSupported("UTF-8")) {
                try {
                    result = new String(converted, "UTF-8");
                }
                catch (UnsupportedEncodingException uee) {
                    CAT.ignoreException("Odd, we checked to see if UTF-8 was available and the VM said it was.", uee);
                }
            }
            
            if (result == null) {
                // Fallback to the platform default charset when the UTF-8 decode did not produce a
                // result.
                result = new String(converted);
            }
        } 
        
        return result;
    }
   
    /**
     * Did the message sender expect a response?
     *
     * @return  True if the sender is waiting for a response, false otherwise.
     */
    public boolean isResponseExpected()
    {
        return mResponseExpected;
    }
    
    /**
     * Set whether or not the message sender is expecting a response.
     * 
     * @param on  True if the sender expected a response, false otherwise.
     */
    public void setResponseExpected(boolean on) 
    {
        mResponseExpected = on;
    }
}
