/*
 * Collects Windows service configuration for services whose names match a pattern. getServiceNames
 * runs "sc query" for all services and keeps names from whole lines the pattern matches; collect
 * then runs "sc qc" once per name and writes each stdout under a header, all into one output
 * stream.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.ProcessExec;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsServiceInfoCollector implements DataCollector
{
    /**
     * Matched against whole lines of the query output, so it must cover the full line, e.g. the
     * "SERVICE_NAME: ..." form, not just the name.
     */
    private final Pattern   mNamePattern;
    
    public WindowsServiceInfoCollector(Pattern name_matcher )
    {
        mNamePattern = name_matcher;
    }

    public boolean enabled()
    {
        return SysInfo.isWindows();
    }

    public String getCollectorName()
    {
        return new StringBuffer().append("Windows Detailed Service Info Collector (").append(mNamePattern.toString()).append(")").toString();
    }

    public String getSuggestedLocation()
    {
        return new StringBuffer().append("system").append(File.separator).append("service-info.txt").toString();
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        // Names are gathered before any header is written, so a failing query leaves the output
        // untouched.
        List serviceNames = getServiceNames( logger );
        
        output.write("Info for all services matching: ".getBytes());
        output.write(mNamePattern.toString().getBytes());
        output.write("\n".getBytes());
        output.write("\n".getBytes());
        
        // With no matching services only the header is written.
        Iterator it = serviceNames.iterator();
        while( it.hasNext() ) {
            String name = (String) it.next();
            String[] args =
            {
                    "sc", "qc", name
            };
            
            ProcessExec proc = new ProcessExec("List all service names", args, true);
            proc.run();
            proc.waitForStart();
            // The exit code is not read and stderr is not written; only stdout goes into the
            // service block.
            proc.waitFor();
            
            output.write( "\n".getBytes() );
            output.write( "----------------------------------------------------------------------\n".getBytes() );
            output.write( name.getBytes() );
            output.write( " service info\n".getBytes() );
            output.write( "\n".getBytes() );
            output.write( proc.getStdoutText().getBytes() );
            output.write( "\n".getBytes() );
        }
    }

    private List getServiceNames(Logger logger) throws Exception
    {
        List result = new ArrayList(1);
        
        String[] args =
        {
                "sc", "query", "type=", "service", "state=", "all"
        };
        
        ProcessExec proc = new ProcessExec("List all service names", args, true);
        proc.run();
        proc.waitForStart();
        // Stdout is read only after waitFor returns.
        proc.waitFor();
        
        // Empty lines are skipped by the tokenizer. Splitting on "\r" too keeps a trailing "\r"
        // out of the line, where it would stop the pattern from matching.
        StringTokenizer toker = new StringTokenizer( proc.getStdoutText(), "\r\n" );
        while ( toker.hasMoreTokens() ) {
            String line = toker.nextToken();
            Matcher matcher = mNamePattern.matcher( line );
            if ( matcher.matches() ) {
                // Text after the first colon, trimmed, is the service name, e.g. "SERVICE_NAME:
                // Spooler" yields "Spooler"; a matching line without a colon is skipped.
                int index = line.indexOf( ":" );
                if ( index != -1 ) {
                    line = line.substring( index + 1 );
                    result.add( line.trim() );
                }
            }
        }
        
        return result;
    }

}
