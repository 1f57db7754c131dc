/*
 * Runs JvmInfoCollector and JMXCollector into in-memory streams and searches the text for expected
 * markers. The JVM tests look for section headings and the java.version property, and check that
 * the line.separator value is written escaped. The JMX test registers a standard MBean whose only
 * attribute is a two-index table on a private MBean server, then expects the single row's column b
 * entry in the output.
 */
package com.raldaro.common.support.collector;

import com.raldaro.common.support.collectors.JvmInfoCollector;
import com.raldaro.common.support.collectors15.JMXCollector;

import java.io.ByteArrayOutputStream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * <code>JvmInfoCollector.java</code> test. 
 *
 */
public class TestJvmInfoCollector extends TestCase {

    /**
     * Checks to make sure we see certain patterns in the output.
     * @throws Exception -- any io stuff could throw this
     */
    public void testJvmInfoColector() throws Exception {
        JvmInfoCollector jvm = new JvmInfoCollector();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024*8);
        jvm.collect(bos, null);
        String result = bos.toString();
        Assert.assertTrue(result != null);
        Assert.assertTrue(result.length() > 0);
        String[] checks = {
            "Java VM Information",
            "System properties",
            "java.version",
            "Free Memory"
        };
        for(int i = 0; i < checks.length; ++i) {
            Assert.assertTrue("Collector output must contain '" + 
                              checks[i] + "'",
                              result.indexOf(checks[i]) != -1);
        }
    }

    /**
     * A line break in a property value is printed escaped, so each property keeps one line.
     */
    public void testLineBreakEscaped() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new JvmInfoCollector().collect(bos, null);
        // line.separator is a line break on every platform, so an escaped value starts with a
        // backslash right after the equals sign; unescaped output would put a line break there
        // instead.
        Assert.assertTrue(bos.toString().indexOf("line.separator=\\") != -1);
    }

    /**
     * Under the standard MBean naming rule, Table implementing TableMBean exposes getTable as the
     * read-only attribute Table.
     */
    public interface TableMBean {
        TabularData getTable() throws Exception;
    }

    /** A table with two index columns and no "value" item. */
    public static class Table implements TableMBean {
        public TabularData getTable() throws Exception {
            final String[] items = { "a", "b" };
            // The same array supplies item names, descriptions and index names, so both a and b
            // are index columns.
            final CompositeType row = new CompositeType("row", "row", items, items,
                new OpenType[] { SimpleType.STRING, SimpleType.STRING });
            final TabularDataSupport table = new TabularDataSupport(new TabularType("t", "t", row, items));
            table.put(new CompositeDataSupport(row, items, new Object[] { "x1", "y1" }));
            return table;
        }
    }

    /**
     * JMXCollector renders each row of a table with two index columns.
     */
    public void testJmxTwoIndexTable() throws Exception {
        // A new server that the factory keeps no reference to, so registrations here do not affect
        // the platform server or other tests.
        final MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new Table(), new ObjectName("test:type=Table"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new JMXCollector(server).collect(bos, null);
        // The single row x1, y1 must appear with column b rendered as an HTML list item.
        Assert.assertTrue(bos.toString().indexOf("<li>b: y1</li>") != -1);
    }
}
