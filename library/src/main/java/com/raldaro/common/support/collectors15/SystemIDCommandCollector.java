/*
 * Writes a plain-text report of the system ID from SystemID.getSystemID(), followed by the raw
 * command data from SystemID.getRawData(). Each map entry is printed with its key as a heading, a
 * dashed rule, and then its value. It is always enabled and suggests a file under a "system"
 * directory.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util15.SystemID;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

public class SystemIDCommandCollector implements DataCollector
{
    public String getCollectorName()
    {
        return "System ID-related commands";
    }

    public String getCategoryName()
    {
        return getClass().getName();
    }

    public String getSuggestedLocation()
    {
        // File.separator keeps the suggested relative path native to the host platform.
        return "system" + File.separator + "system-id-commands.txt";
    }

    public boolean enabled()
    {
        return true;
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        PrintStream out = new PrintStream(output);
        out.println("Computed System ID");
        out.println("------------------");
        out.println(SystemID.getSystemID());
        out.println();

        out.println("Commands Used When Determine System ID");
        out.println("--------------------------------------");
        out.println();

        Map<String, String> data = SystemID.getRawData();
        out.println("Commands executed: " + data.size());
        out.println("");
        
        // With no entries, the report lists possible causes instead of any command output.
        if (data.size() == 0)
        {
            out.println("   No commands found. Possible reasons include");
            out.println("      * cached commands removed due to memory constraints");
            out.println("      * no system ID has been requested yet");
            out.println("      * all attempted commands failed (non-zero exit code)");
        }
        else
        {
            for (Map.Entry<String,String> entry: data.entrySet())
            {
                out.println(entry.getKey());
                out.println("--------------------------------------------------------");
                out.println(entry.getValue());
                out.println("\n\n");
            }
        }
    }
}
