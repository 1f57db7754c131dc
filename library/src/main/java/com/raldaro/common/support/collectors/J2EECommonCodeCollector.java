/*
 * Base for collectors that write "label: value" lines straight to a byte stream; the boolean and
 * long forms convert their value to text and reuse the String form.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.DataCollector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

public abstract class J2EECommonCodeCollector implements DataCollector
{
    
    protected void appendField(OutputStream output, String label, String value) throws IOException
    {   
        output.write(label.getBytes());
        output.write(": ".getBytes());
        
        // A null value prints as "(null)" so the label always keeps a visible value.
        if (value == null) {
            output.write("(null)".getBytes());
            
        } else {
            output.write(value.getBytes());
        }
        output.write("\n".getBytes());
    }
    
    protected void appendField(OutputStream output, String label, boolean value) throws IOException
    {           
        appendField( output, label, (value) ? "true" : "false" );
    }
    
    protected void appendField(OutputStream output, String label, long value) throws IOException
    {
        appendField( output, label, Long.toString( value ) );
    }
    
    /**
     * Writes the elements on one line in the set's iteration order, e.g. {a, b} gives "label: a,
     * b" then a newline; null elements print as "(null)".
     */
    protected void appendField(OutputStream output, String label, Set data) throws IOException
    {      
        output.write(label.getBytes());
        output.write(": ".getBytes());
        
        Iterator it = data.iterator();
        while( it.hasNext() )
        {
            Object value = it.next();
            // Checked before writing so the element gets ", " after it unless it is the last,
            // which gets the newline.
            boolean isLast = !it.hasNext();
            
            if (value == null) {
                output.write("(null)".getBytes());
                
            } else {
                output.write(value.toString().getBytes());
            }
            if ( isLast ) {
                output.write("\n".getBytes());
                
            } else {
                output.write(", ".getBytes());
            }
        }
    }
}
