/*
 * Writes a plain-text summary of a support bundle. The summary has a heading, the local generation
 * time, a fixed library build string, and one line per collector registered in the attached
 * Bundle. The collector is always enabled and suggests bundleinfo.txt as its file.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Bundle;
import com.raldaro.common.support.Collector;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BundleInfo implements DataCollector {
    private Bundle mBundle;

    public void setBundle(final Bundle bundle) {
        mBundle = bundle;
    }

    public boolean enabled() {
        return true;
    }

    public void collect(OutputStream output, Logger logger) throws Exception {
        final PrintWriter w = new PrintWriter(output);
        
        w.println("Support Bundle Infomation");
        w.println("-------------------------");

        w.print("Date generated (local): ");
        // Date.toString renders in the JVM's default time zone, which is why the label says local.
        w.println(new Date());

        w.print("Common library build number: ");
        w.println("5.6.10-201308061701-307420-62");
        w.println();
        
        w.println("Included Data Collectors");
        w.println("------------------------");

        // mBundle must have been set by setBundle; otherwise this dereferences null and collect
        // throws.
        final List collectors = mBundle.getCollectors();
        final Iterator iter = collectors.iterator();
        
        while (iter.hasNext()) {
            final Collector c = (Collector) iter.next();

            w.print(c.getCollectorName());
            w.print(": ");
            // Each line reads "name: fully qualified class" and adds " -> location" only when the
            // collector suggests one. For example: "Support Bundle Info:
            // com.raldaro.common.support.collectors.BundleInfo -> bundleinfo.txt".
            w.print(c.getClass().getName());

            final String dest = c.getSuggestedLocation();

            if (dest != null) {
                w.print(" -> ");
                w.print(dest);
            }

            w.println();
        }
        
        // flush pushes the buffered text into output. The writer is deliberately not closed,
        // because closing a PrintWriter would also close the caller's stream.
        w.flush();
    }

    public String getCollectorName() {
        return "Support Bundle Info";
    }

    public String getSuggestedLocation() {
        return "bundleinfo.txt";
    }
}
