/*
 * Reports four labelled platform fields in order through the inherited appendField: architecture,
 * OS name, combined platform name and total physical memory in megabytes. It is always enabled. It
 * suggests common/platform-utils.txt, joined with the platform's file separator.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.PlatformName;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.OutputStream;

public class PlatformInfoCollector extends J2EECommonCodeCollector {
    public void collect(final OutputStream output, final Logger logger) throws Exception {

        appendField(output, "Arch name", PlatformName.getArchName());
        appendField(output, "OS name", PlatformName.getOSName());
        appendField(output, "Platform name", PlatformName.getPlatformName());
        appendField(output, "Total RAM (Mb)", SysInfo.getTotalPhysicalMemory());
    }

    public boolean enabled() {
        return true;
    }

    public String getCollectorName() {
        return "J2EECommon platform utils data collector";
    }

    public String getSuggestedLocation() {
        return "common" + File.separator + "platform-utils.txt";
    }
}
