/*
 * Gathers HP-UX diagnostics. collect runs the inherited Unix collection first, then hands a fixed
 * HP-UX command list to runCommands. That helper runs each command in order, logging and skipping
 * any that throw BundleException. enabled restricts the collector to hosts where SysInfo reports
 * HP-UX. getOSName names the collector and its output file.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

    public class HPUXSystemCollector extends UnixCollector {
        ///////////////////////////////////////////////////////////////////////////
        // Commands

        private final String[][] mHPUXCommands = {
            new String[] { "model",            "-D"},
            new String[] { "getconf",          "KERNEL_BITS" },
            new String[] { "getconf",          "HW_32_64_CAPABLE" },
            new String[] { "getconf",          "CPU_CHIP_TYPE" },
            new String[] { "getconf",          "CPU_VERSION" },
            new String[] { "/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/mount && /usr/sbin/mount || /usr/bin/true" },
            new String[] { "/usr/sbin/lanscan", "-v" },
            new String[] { "cat",              "/etc/rc.log" },
            new String[] { "/usr/bin/netstat", "-na" },
        }; // array of arrays

        public void collect( OutputStream output, Logger logger)
            throws Exception
        {
            super.collect(output, logger);
            // model, getconf and cat are given by bare name rather than absolute path, so the
            // launched process has to find them on the search path. The mount entry runs only if
            // /usr/sbin/mount is executable.
            runCommands(mHPUXCommands, logger, output);
        }

        public boolean enabled() {
            return SysInfo.isHPUX();
        }

        protected String getOSName() {
            return "HP-UX";
        }

    }
