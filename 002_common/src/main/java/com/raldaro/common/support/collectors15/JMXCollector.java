/*
 * Writes a plain-text dump of every MBean registered on a JMX MBean server. The dump starts with
 * the server class and MBean count. Then each MBean gets its object name, class and description,
 * and each attribute its description and current value. collect drives the walk and builds
 * indented lines with the three private format helpers. It reports failures to the supplied Logger
 * and carries on with the next attribute or MBean. enabled only checks that a server was given,
 * and collect needs that server.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXCollector implements DataCollector {
	private final MBeanServer mBeanServer;
	
 	public JMXCollector(MBeanServer mbeanserver) {
		mBeanServer = mbeanserver;
	}

 	/**
 	 * Continuation lines of a multi-line description are re-indented to line up under the text
 	 * after the label, and a null description prints a placeholder instead.
 	 */
 	private String formatMbeanDesc(final String str) {
 	    StringBuffer s = new StringBuffer();
        s.append("\tMBean Description: ");
 	    if (str != null) {
 	        s.append(str.replaceAll("\\n", "\n\t                  "));
 	    } else {
 	        s.append("(null description)");
 	    }
 	    return s.toString();
 	}
 	
 	private String formatAttrDesc(final String str) {
 	    StringBuffer s = new StringBuffer();
 	    s.append("\t\t\t desc: ");
 	    if (str != null) {
 	        s.append(str.replaceAll("\\n", "\n\t\t\t      "));
 	    } else {
 	        s.append("(null description)");
 	    }
 	    return s.toString();
 	}
 	
 	/**
 	 * Object arrays of String, Long, Integer and Double are printed element by element with
 	 * Arrays.toString, because their own toString gives only type and identity hash. Any other
 	 * value, including primitive arrays, goes through toString.
 	 */
 	private String formatAttrValue(final Object o) {
 	    StringBuffer s = new StringBuffer();
 	    
 	    s.append("\t\t\tvalue: ");
 	    
 	    if (o == null) {
 	        s.append("(null value)");
 	    } else if (o instanceof String[]) {
 	        s.append(Arrays.toString((String [])o));
 	    } else if (o instanceof Long[]) {
 	        s.append(Arrays.toString((Long [])o));
        } else if (o instanceof Integer[]) {
            s.append(Arrays.toString((Integer [])o));
        } else if (o instanceof Double[]) {
            s.append(Arrays.toString((Double [])o));
 	    } else {
 	        s.append(o.toString());
 	    }
 	    
 	    return s.toString();
 	}
 	
	/* (non-Javadoc)
	 * @see com.raldaro.common.support.DataCollector#collect(java.io.OutputStream, com.raldaro.common.support.Logger)
	 */
	public void collect(OutputStream outputstream, Logger log) throws Exception {
	    // The wrapping PrintStream is not closed here, so the caller's stream is left open after
	    // the dump.
	    PrintStream out = new PrintStream(outputstream);
	    
	    out.print("MBean server: " + mBeanServer.getClass().getCanonicalName());
	    out.println(" (" + mBeanServer.getMBeanCount() + " mbeans)");
	    out.println("");
	    
	    Set<ObjectName> mbeans = mBeanServer.queryNames(null, null);
	    
	    // Names are sorted into ObjectName's natural order only where ObjectName implements
	    // Comparable; otherwise the server's set order is kept.
	    if (Comparable.class.isAssignableFrom(ObjectName.class)) {
            mbeans = new TreeSet<ObjectName>(mbeans);
        }
	    
        int index = 0;
	    
        for (ObjectName name : mbeans) {
	        try {
	            MBeanInfo bean = mBeanServer.getMBeanInfo(name);
	            
	            // The counter advances only after getMBeanInfo succeeds, so MBeans whose info
	            // cannot be read get no number.
	            out.println("MBean #" + index++ + ": " + name.toString());
	            out.println("\tMBean Type: " + bean.getClassName());
	            out.println(formatMbeanDesc(bean.getDescription()));
	            
	            MBeanAttributeInfo[] attrs = bean.getAttributes();
	            
	            if (attrs == null) {
	                // With no attribute array, the loop moves to the next MBean without printing
	                // the separator lines.
	                continue;
	            }
	            
	            for (int i = 0; i < attrs.length; ++i) {
	                if ("MBeanName".equals(attrs[i].getName())) {
	                    continue;
	                }
	                
	                String attrName = attrs[i].getName();
	                String attrDesc = attrs[i].getDescription();
	                            
	                out.println("\t\t" + attrName);
	                
	                // A description is printed only if present and different from the attribute
	                // name, so the name is not repeated.
	                if (attrDesc != null && !attrName.equals(attrDesc)) {
	                    out.println(formatAttrDesc(attrDesc));
	                }
	                
	                if (attrs[i].isReadable()) {
                        try {
                            Object o = mBeanServer.getAttribute(name, attrName);
                            
                            out.println(formatAttrValue(o));
                            
                        } catch (Exception x) {
                            String msg = x.getMessage();
                            
                            // The MBean server wraps exceptions thrown by the MBean, so the cause
                            // holds the real reason. An UnsupportedOperationException cause is
                            // shown as unsupported and logged only as ignored; any other cause
                            // supplies the printed message.
                            if (x.getCause() != null) {
                                if (x.getCause() instanceof UnsupportedOperationException) {
                                    out.println(formatAttrValue("-- reading this attribute is not supported --"));
                                    log.ignoredException("Ignored unreadable attribute", x);
                                    continue;
                                }
                                msg = x.getCause().getMessage();
                            }
                            
                            out.println(formatAttrValue("-- Cannot get attribute: " + msg + " --"));
                            log.error("Could not get attribute " + attrName, x);
                        }
                    } else {
                        out.println(formatAttrValue("-- not readable --"));
                    }
	            }
	        } catch (Exception x) {
	            log.error("Could not get MBeanInfo for " + name.toString(), x);
	        }
	        
	        out.println("------------------------------------------------------------------------");
	        out.println("");
	    }
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.support.DataCollector#enabled()
	 */
	public boolean enabled() {
		return mBeanServer != null;
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.support.DataCollector#getCollectorName()
	 */
	public String getCollectorName() {
		return "JMX MBean server dump";
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.support.DataCollector#getSuggestedLocation()
	 */
	public String getSuggestedLocation() {
		// Relative path built with the platform separator, for example common/mbean-info.txt on
		// Unix-like systems.
		return "common" + File.separator + "mbean-info.txt"; 
	}
}
