package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.HostUtils;

import java.io.File;
import java.io.OutputStream;

/**
 * Writes the best host name and the valid host names and addresses of this machine as
 * "label: value" lines.
 */
public class HostUtilsCollector extends J2EECommonCodeCollector {
    public void collect(final OutputStream output, final Logger logger) throws Exception {
        appendField(output, "Best host name", HostUtils.getBestHostName());
        appendField(output, "Valid host names", HostUtils.getValidHostNames());
        appendField(output, "Valid addresses", HostUtils.getValidInetAddresses());
    }

    public boolean enabled() {
        return true;
    }

    public String getCollectorName() {
        return "J2EECommon host utils data collector";
    }

    public String getSuggestedLocation() {
        return "common" + File.separator + "host-utils.txt";
    }
}
