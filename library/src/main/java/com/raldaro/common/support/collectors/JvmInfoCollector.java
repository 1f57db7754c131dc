/*
 * Writes a JVM report: vendor and version, heap figures from Runtime in megabytes, then the system
 * properties as key=value sorted by key. The properties are copied into a TreeMap and normalised
 * by sanitizeProperties before printing, so each entry prints as text on its own line.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SystemProperties;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JvmInfoCollector implements DataCollector
{
    /**
     * One shared formatter for the memory figures: default-locale digits, grouping separators and
     * at most one decimal place.
     */
    private static final NumberFormat   MEMORY_FORMAT     = DecimalFormat.getNumberInstance();
    static {
        MEMORY_FORMAT.setMaximumFractionDigits(1);
        MEMORY_FORMAT.setGroupingUsed(true);
    }
    
    
    public boolean enabled()
    {
        return true;
    }

    public String getCollectorName()
    {
        return "JVM Information";
    }

    public String getSuggestedLocation()
    {
        return new StringBuffer().append("common").append(File.separator).append("jvminfo.txt").toString();
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {   
        PrintWriter w = new PrintWriter(output);
        w.println("Java VM Information");
        w.println("-------------------");
        w.println();
        
        w.print(" Vendor: ");
        w.println(SystemProperties.get("java.vendor"));
        
        w.print("Version: ");
        w.println(SystemProperties.get("java.version"));
        w.println();
        
        w.println("Basic Memory Usage");
        w.println("------------------");
        w.println(new StringBuffer().append(" Free Memory: ").append(getMemInMeg(Runtime.getRuntime().freeMemory())).toString());
        // Used memory is derived as total minus free, each read by its own Runtime call.
        w.println(new StringBuffer().append(" Used Memory: ").append(getMemInMeg(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() )).toString());
        w.println(new StringBuffer().append("Total Memory: ").append(getMemInMeg(Runtime.getRuntime().totalMemory())).toString());
        w.println(new StringBuffer().append("  Max Memory: ").append(getMemInMeg(Runtime.getRuntime().maxMemory())).toString());
        w.println();
        w.println("System properties");
        w.println("-----------------");
        
        // keys and values might not be strings, so normalize them before printing
        TreeMap props = new TreeMap(SystemProperties.getProperties());
        // Sanitizing before iteration turns keys and values into Strings and escapes values made
        // only of line breaks.
        sanitizeProperties(props);
        Iterator it = props.entrySet().iterator();
        while (it.hasNext()) {
            
            Map.Entry entry = (Map.Entry) it.next();
            w.print(entry.getKey());
            w.print("=");
            w.println(entry.getValue());
        }

        w.flush();

    }

    /**
     * Loops over a copy of the key set, because the map is changed inside the loop and iterating
     * its own key set would throw ConcurrentModificationException.
     */
    private void sanitizeProperties( TreeMap config )
    {
        Set keys = new HashSet( config.keySet() );
        Iterator it = keys.iterator();

        while (it.hasNext()) {

            Object key = it.next();
            Object value = config.get(key);

            // A non-String key is moved to its toString form, keeping the same value.
            if ( (key != null) && !(key instanceof String) ) {
                config.remove(key);
                key = key.toString();
                config.put(key, value);
            }

            if ( (value != null) && (value instanceof String) ) {

                String v = (String) value;

                // Only whole values made of these line breaks are escaped, e.g. a value of "\r\n"
                // becomes the four characters \r\n so the printed line stays intact; values with
                // other text are left as is.
                if ( v.equals("\n") ) {
                    value = "\\n";
                } else if ( v.equals("\r") ) {
                    value = "\\r";
                } else if ( v.equals("\r\n") ) {
                    value = "\\r\\n";
                } else if ( v.equals("\n\r") ) {
                    value = "\\n\\r";
                } else if ( v.equals("\n\n") ) {
                    value = "\\n\\n";
                } else if ( v.equals("\r\r") ) {
                    value = "\\r\\r";
                }
                config.put( key, value );
            }

            // Non-String values are stored as their toString text.
            if ( (value != null) && (!(value instanceof String)) ) {
                config.put( key, value.toString() );
            }
        }
    }

    private String getMemInMeg(long mem)
    {
        // Divides by 1048576, so 1572864 bytes prints as "1.5 Mb" and 1073741824 as "1,024 Mb" in
        // an English locale.
        return new StringBuffer().append(MEMORY_FORMAT.format( (double) mem / (1024 * 1024))).append(" Mb").toString();
    }


}
