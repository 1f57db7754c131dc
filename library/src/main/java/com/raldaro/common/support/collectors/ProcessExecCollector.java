/*
 * Runs one external command given at construction and writes its command text, exit code, stdout
 * and stderr to the bundle. The default bundle path is derived from the program name under
 * processoutput, and setOutputLocation can replace it.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.ProcessExec;

import java.io.File;
import java.io.OutputStream;

public class ProcessExecCollector implements DataCollector {

    private final String[]  mArgs;
    private String          mOutputLocation;

    public ProcessExecCollector(String[] args)
    {
        // A copy of the array, so later changes to the caller's array do not alter the command.
        mArgs = new String[args.length];
        System.arraycopy(args, 0, mArgs, 0, args.length);
        
        // args must hold at least one element, as the program name is read here;
        // {"/usr/bin/vmstat"} gives "processoutput/-usr-bin-vmstat-output.txt".
        mOutputLocation = new StringBuffer().append("processoutput").append(File.separator).append(getNormalName()).append("-output.txt").toString();
    }

    public boolean enabled()
    {
        return true;
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        ProcessExec proc = new ProcessExec( getCollectorName(), mArgs, true);
        proc.run();
        proc.waitForStart();
        int exitCode = proc.waitFor();
        String name = proc.getArgsAsText();
        
        output.write( "\n".getBytes() );
        output.write( name.getBytes() );
        output.write( "\n".getBytes() );
        output.write( "----------------------------------------------------------------------\n".getBytes() );
        String text = new StringBuffer().append("[exit code]: ").append(exitCode).append("\n").toString();        
        output.write( text.getBytes() );
        output.write( "\n".getBytes() );
        output.write( proc.getStdoutText().getBytes() );
        output.write( "\n".getBytes() );
        output.write( proc.getStderrText().getBytes() );
        output.write( "\n".getBytes() );
        
        proc = null;

    }

    public String getCollectorName()
    {
        return new StringBuffer().append(mArgs[0]).append(" process output collector").toString();
    }

    public String getSuggestedLocation()
    {
        return mOutputLocation;
    }
    
    public void setOutputLocation(String location)
    {
        // Null or blank locations are ignored and the current location is kept.
        if ( (location != null) && (location.trim().length() > 0) ) {
            mOutputLocation = location;
        }
    }
    
    private String getNormalName()
    {
        // Both slash kinds become dashes so the program path fits in one file name, e.g.
        // "C:\tools\x.exe" becomes "C:-tools-x.exe".
        return mArgs[0].replace('/', '-').replace('\\', '-');
    }

}
