package com.raldaro.common.support.collectors15;

import com.raldaro.common.launcher15.ThreadDump;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes a thread dump of this JVM. Bundle loads it by name, as a default collector.
 */
public class JvmThreadDumpCollector
    implements DataCollector
{
    public String getCollectorName()
    {
        return "JVM thread dump";
    }

    public String getSuggestedLocation()
    {
        return "common" + File.separator + "threaddump.txt";
    }

    public boolean enabled()
    {
        return true;
    }

    public void collect(OutputStream output, Logger logger)
        throws Exception
    {
        // The stream is flushed, not closed, so the caller keeps ownership of output.
        PrintStream out = new PrintStream(output);
        ThreadDump.dumpStack(out);
        out.flush();
    }
}
