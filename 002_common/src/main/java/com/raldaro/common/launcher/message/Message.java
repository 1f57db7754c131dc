/*
 * Holds an int type code and an optional byte payload. The constructor and getRawData each copy
 * the array, so neither the sender nor a reader can alter the stored bytes. getDataAsString
 * decodes the payload as text.
 */
package com.raldaro.common.launcher.message;

import com.raldaro.common.log.LogCategory;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A typed message with an optional byte payload, exchanged with a launcher.
 */
public class Message
{
    private static final LogCategory CAT =
        LogCategory.getInstance(com.raldaro.common.launcher.message.Message.class);
    
    private final int mType;
    /**
     * Null when constructed with null data; getRawData and getDataAsString then both return null
     * rather than an empty value.
     */
    private final byte[] mData;
    
    public Message(final int type, final byte[] data)
    {
        // Copy data.
        this.mType = type;
        
        if (data != null)
        {
            this.mData = new byte[data.length];
            System.arraycopy(data, 0, this.mData, 0, data.length);
        }
        else
        {
            this.mData = null;
        }
    }
    
    public int getType()
    {
        return this.mType;
    }
    
    public byte[] getRawData()
    {
        // Copy data.
        if (this.mData != null)
        {
            final byte[] result = new byte[this.mData.length];
            System.arraycopy(this.mData, 0, result, 0, this.mData.length);
            return result;
        }
        else
        {
            return null;
        }
    }
    
    public String getDataAsString()
    {
        String result = null;
        
        if (this.mData != null)
        {
            // Starts as the stored array itself; a copy is made only when a trailing NUL has to be
            // dropped. Because of the length > 1 test, bytes 'a','b',0 become "ab", but a lone 0
            // byte is kept and decodes to a one-character string.
            byte[] converted_data = this.mData;
            
            // Remove one trailing NUL character, if present, so it does not
            // end up in the resulting String.
            if ((this.mData.length > 1) &&
                (this.mData[this.mData.length - 1] == '\0'))
            {
                converted_data = new byte[this.mData.length - 1];
                System.arraycopy(this.mData, 0, converted_data, 0,
                                 (this.mData.length - 1));
            }
            
            // When UTF-8 is unsupported or decoding throws, result stays null and the fallback
            // below decodes with the platform default charset.
            if (Charset.isSupported("UTF-8"))
            {
                try
                {
                    result = new String(converted_data, "UTF-8");
                }
                catch (final UnsupportedEncodingException uee)
                {
                    CAT.ignoreException("Odd, we checked to see if UTF-8 was available " +
                                        "and the VM said it was.", uee);
                }
            }
            
            if (result == null)
            {
                // Fall back on the default character set for the platform.
                result = new String(converted_data);
            }
        }
        
        return result;
    }
}
