/*
 * Reports how the process was started by the launcher: a flag comes first, then, inside the
 * launcher, its process details, VM options and the output of the launcher executable run with
 * --build-info. Fields go through the inherited appendField, so nulls print as "(null)".
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.ProcessExec;

import java.io.File;
import java.io.OutputStream;

public class LauncherCollector extends J2EECommonCodeCollector
{   

    public void collect(OutputStream output, Logger logger) throws Exception
    {   
        // The flag is read once and reused for both checks below, so the field block and the
        // build-info run agree.
        final boolean inLauncher = ProcessInfo.isRunningInLauncher();
        appendField( output, "Running in launcher", inLauncher );
        
        // The launcher fields and the build-info output are only written inside the launcher.
        // Otherwise only the flag appears.
        if ( inLauncher ) {
        
            appendField( output, "Is root", ProcessInfo.isRoot() );
            appendField( output, "Is service", ProcessInfo.isRunningAsService() );
            appendField( output, "Is daemon", ProcessInfo.isRunninAsDaemon() );
            appendField( output, "PID", ProcessInfo.getPid() );
            
            appendField( output, "Launcher", ProcessInfo.getLauncher() );
            // Boolean.getBoolean reads a JVM system property and gives true only when its value
            // equals "true", ignoring case.
            appendField( output, "Alternate VM", Boolean.getBoolean("quest.common.alternate-vm") );
            appendField( output, "OS Arch", ProcessInfo.getOsArch() );
            appendField( output, "uname", ProcessInfo.getUname() );
            
            appendField( output, "System ID", ProcessInfo.getSystemID() );
            appendField( output, "Process title", ProcessInfo.getProcessTitle() );
            appendField( output, "Launcher name", ProcessInfo.getName() );
            
            appendField( output, "State location", ProcessInfo.getStateLocation() );   
            
            String[] args = ProcessInfo.getVMOptions();
            for ( int i = 0; i < args.length; i++ ) {
                // Options are numbered from 0, giving labels "VM Option 0", "VM Option 1" and so
                // on.
                appendField( output, new StringBuffer().append("VM Option "+i).toString(), args[i] );
            } 
        }
        

        
        // Outside the launcher there is no launcher executable to ask for its build info.
        if ( !inLauncher ) {
            return;
        }
        // Element 0 is the launcher path from ProcessInfo, so the build info comes from the same
        // executable reported above.
        String[] args = { ProcessInfo.getLauncher(), "--build-info" };
        ProcessExec proc = new ProcessExec("Launcher Build Info", args, true);
        proc.run();
        proc.waitForStart();
        int exitCode = proc.waitFor();
        String name = proc.getArgsAsText();
        
        // The block layout matches the system collectors: command text, a dashed rule, the exit
        // code, stdout, then stderr.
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
    
    public boolean enabled()
    {
        return true;
    }

    public String getCollectorName()
    {
        return "J2EECommon Launcher data collector";
    }

    public String getSuggestedLocation()
    {
        return new StringBuffer().append("common").append(File.separator).append("launcher.txt").toString();
    }
}
