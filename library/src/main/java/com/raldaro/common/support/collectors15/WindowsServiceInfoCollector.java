/*
 * Writes detailed configuration for selected Windows services. It lists every service with sc
 * query and keeps the names from lines that fully match the supplied pattern. It then runs sc qc
 * for each name and appends the output under a header. All names are gathered before any output is
 * written.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.io.StreamLogger;
import com.raldaro.common.launcher.runner.LauncherProcess;
import com.raldaro.common.launcher.runner.ProcessRunner;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsServiceInfoCollector
    implements DataCollector
{
    /**
     * The pattern must match a whole line of the sc query output, including its label up to the
     * colon, because matches() is used rather than find().
     */
    public WindowsServiceInfoCollector(Pattern name_matcher)
    {
        mNamePattern = name_matcher;
    }

    public boolean enabled()
    {
        return SysInfo.isWindows();
    }

    public String getCollectorName()
    {
        return "Windows Detailed Service Info Collector (" + mNamePattern.toString() + ")";
    }

    public String getSuggestedLocation()
    {
        return "system" + File.separator + "service-info.txt";
    }

    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        // An empty list still writes the header line, then nothing more.
        List<String> services = getServiceNames(logger);

        os.write("Info for all services matching: ".getBytes());
        os.write(mNamePattern.toString().getBytes());
        os.write("\n".getBytes());
        os.write("\n".getBytes());

        Iterator<String> it = services.iterator();
        while (it.hasNext())
        {
            String name = it.next();
            // Issue the qc command, i.e. run "sc qc <servicename>" and get its output and add it to the file.
            String[] cmd = new String[]{"sc", "qc", name};
            // Only stdout is captured and the exit code is not checked, so a failing query shows
            // up as whatever it printed there.
            ProcessRunner.Builder builder = new ProcessRunner.Builder("Query service " + name, cmd[0], Arrays.asList(cmd));
            LauncherProcess proc = builder.build();

            ByteArrayOutputStream bosStdout = new ByteArrayOutputStream(1024);
            StreamLogger procOut = new StreamLogger(cmd[0] + " process collector", bosStdout, proc.getStdout());
            ProcessRunner.runStreamReader(procOut);
            proc.waitFor();
            // Waits up to 10 seconds for the reader after exit. Unlike runCommand, an unfinished
            // read is not marked incomplete.
            procOut.join(10 * 1000);

            os.write("\n".getBytes());
            os.write("----------------------------------------------------------------------\n".getBytes());
            os.write(name.getBytes());
            os.write(" service info\n".getBytes());
            os.write("\n".getBytes());
            bosStdout.writeTo(os);
            os.write("\n".getBytes());
        }
    }

    /**
     * Exceptions from launching or waiting propagate to collect, which then writes nothing at all.
     */
    private List<String> getServiceNames(Logger logger)
        throws Exception
    {
        List<String> ret = new ArrayList<String>(1);

        // Issue the list all command, i.e. run "sc query type= service state= all" and
        // get its output and split out the service names
        String[] cmd = new String[]{"sc", "query", "type=", "service", "state=", "all"};
        ProcessRunner.Builder builder = new ProcessRunner.Builder("List all service names", cmd[0], Arrays.asList(cmd));
        LauncherProcess proc = builder.build();

        ByteArrayOutputStream bosStdout = new ByteArrayOutputStream(1024);
        StreamLogger procOut = new StreamLogger("List all service names", bosStdout, proc.getStdout());
        ProcessRunner.runStreamReader(procOut);
        proc.waitFor();
        // The full listing gets 30 seconds for its reader, rather than the 10 used per service.
        procOut.join(30 * 1000);

        // Decoded as UTF-8 and split on \r and \n; trim() below strips spaces
        // from the name.
        StringTokenizer toker = new StringTokenizer(bosStdout.toString("UTF-8"), "\r\n");
        // With both \r and \n as delimiters, CRLF line ends yield no empty tokens, so each token
        // is one non-empty line.
        while (toker.hasMoreTokens())
        {
            String s = toker.nextToken();
            Matcher matcher = mNamePattern.matcher(s);
            if (matcher.matches())
            {
                // the service name follows the first colon, e.g. "SERVICE_NAME: <name>"
                int index = s.indexOf(":");
                // A matching line with no colon is dropped. Duplicates are kept, so a name listed
                // twice is queried twice.
                if (index != -1)
                {
                    s = s.substring(index + 1);
                    ret.add(s.trim());
                }
            }
        }

        return ret;
    }

    /**
     * Fixed at construction and used to filter lines, in the report header and in the collector
     * name.
     */
    private final Pattern mNamePattern;
}
