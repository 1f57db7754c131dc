/*
 * Builds an unstarted Process by picking one of three implementations, then filling in its
 * arguments, optional environment and working directory before returning it.
 */
package com.raldaro.common.launcher.runner;

import java.io.File;
import java.util.List;

/**
 * Creates instance of Process.
 *
 */
class ProcessFactoryImpl implements ProcessFactory
{    
    public Process createProcess(String name, String exe, List args, List env, File dir)
    {
        AbstractProcessImpl proc;
        // The unit-test property wins over everything else; Boolean.getBoolean is true only when
        // the property equals "true", ignoring case.
        if (isUnitTest()) {
            proc = new ProcessNoExecImpl(name, exe);
        } 
        else if (ProcessRunner.isAvailable() && !ProcessRunner.isDisabled()) {
            proc = new ProcessNativeImpl(name, exe);
        } 
        else {
            proc = new ProcessJavaImpl(name, exe);
        }
        
        proc.setArgs(args);    
        if (env != null) { proc.setEnv(env); }
        
        // A null directory becomes ".", so factory-built processes always have a working directory
        // for getDir and encoding.
        if (dir == null) {
            proc.setDir(new File("."));
        } else {
            proc.setDir(dir);
        }        

        return proc;
    }
    
    private boolean isUnitTest()
    {
        return Boolean.getBoolean("quest.common.process-runner.unit-test");
    }
}
