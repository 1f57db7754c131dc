package com.raldaro.common.io;

public final class RunLengthType
{
    /** The version of the serialization. Put this at the very front of stream. */
    static final int SERIALIZATION_VERSION = 34526;
    
    /** Size of the header (version and length). **/
    public static final int HEADER_SIZE = 8;
    
    /** Invalid tag type. **/
    public static final int RLE_TYPE_INVALID = 0;
    
    /** Tag type = none. **/
    public static final int RLE_TYPE_NONE = 1;

    /** Tag type = int. **/
    public static final int RLE_TYPE_INT32 = 2;

    /** Tag type = long. **/
    public static final int RLE_TYPE_INT64 = 3;

    /** Tag type = text string. **/
    public static final int RLE_TYPE_TEXT = 4;

    /**
     * Anything other than INT32, INT64 or TEXT, including RLE_TYPE_NONE, maps to RLE_TYPE_INVALID.
     */
    static final int decode(int tag)
    {
        int result = RLE_TYPE_INVALID;
        
        switch (tag)
        {
            case RLE_TYPE_INT32:
            case RLE_TYPE_INT64:
            case RLE_TYPE_TEXT:
                result = tag;
                break;
        }
        
        return result;
    }
}
