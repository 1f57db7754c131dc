/*
 * Gathers HP-UX hardware, kernel, network and boot log details: the inherited Unix collection
 * writes first, then each command in the table runs in listed order into the same stream. It is
 * enabled only when SysInfo reports HP-UX.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

public class HPUXSystemCollector extends UnixCollector {

    /**
     * Element 0 of each row is the program; the rest are its arguments.
     */
    private final String[][] mHPUXCommands =
    {
            { "model", "-D" },
            { "getconf", "KERNEL_BITS" },
            { "getconf", "HW_32_64_CAPABLE" },
            { "getconf", "CPU_CHIP_TYPE" },
            { "getconf", "CPU_VERSION" },
            { "/usr/sbin/lanscan", "-v" },
            { "cat", "/etc/rc.log" },
            { "/usr/bin/netstat", "-na" },
    };

    public void collect(OutputStream output, Logger logger) throws Exception
    {   
        super.collect(output, logger);

        runCommands(mHPUXCommands, logger, output);
    }

    public boolean enabled()
    {
        return SysInfo.isHPUX();
    }

    protected String getOSName()
    {
        return "HP-UX";
    }
}
