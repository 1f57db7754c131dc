/*
 * Writes a plain-text header for a support bundle: the generation time in local time, a fixed
 * build number, then one line per collector. The collectors are read from the Bundle passed to
 * setBundle.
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

public class BundleInfo implements DataCollector
{
    /**
     * Must be set before collect runs, since collect reads the collector list from it.
     */
    private Bundle      mBundle;

    public void setBundle(Bundle bundle)
    {
        mBundle = bundle;
    }
    
    public boolean enabled()
    {
        return true;
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        PrintWriter w = new PrintWriter(output);
        w.println("Support Bundle Infomation");
        w.println("-------------------------");
        w.print("Date generated (local): ");
        w.println(new Date());
        w.print("Common library build number: ");
        w.println("560-20110609-1548");
        w.println();
        w.println("Included Data Collectors");
        w.println("------------------------");
        
        List collectors = mBundle.getCollectors();
        Iterator iter = collectors.iterator();
        while (iter.hasNext()) {
            Collector c = (Collector) iter.next();
            w.print(c.getCollectorName());
            w.print(": ");
            w.print(c.getClass().getName());

            // A null location drops the arrow part, so a line reads either "Name: class" or "Name:
            // class -> file".
            String dest = c.getSuggestedLocation();
            if (dest != null) {
                w.print(" -> ");
                w.print(dest);
            }
            
            w.println();
        }

        // Flushing rather than closing pushes the buffered text out while leaving the caller's
        // stream open.
        w.flush();
    }

    public String getCollectorName()
    {
        return "Support Bundle Info";
    }

    public String getSuggestedLocation()
    {
        return "bundleinfo.txt";
    }
}
