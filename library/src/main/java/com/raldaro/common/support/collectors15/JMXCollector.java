/*
 * Writes an HTML page describing every MBean name the given MBeanServer returns. The page has an
 * index of links, then one section per bean with its class, its description and a table of
 * attributes showing current values and descriptions. collect builds the page. formatAttrValue
 * turns attribute values into HTML, recursing into CompositeData and TabularDataSupport, and
 * formatAttrDesc turns newlines in descriptions into line breaks. A failed attribute read becomes
 * text in that attribute's row. If a bean's MBeanInfo cannot be fetched, the failure is logged and
 * that bean's section is skipped, so the rest of the dump still gets written.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularDataSupport;

/**
 * A DataCollector that dumps information about JMX mbeans
 */
public class JMXCollector implements DataCollector
{
    /**
     * Set once by the constructor; a null server makes enabled() report false.
     */
    private final MBeanServer mBeanServer;

    public JMXCollector(MBeanServer server)
    {
        this.mBeanServer = server;
    }

    /**
     * Returns two HTML paragraphs for a bean's section: its class name, then its description.
     */
    private String getMbeanDescription(MBeanInfo bean, ObjectName name)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<p>Class: ");
        buffer.append(bean.getClassName());
        buffer.append("</p>\n");

        buffer.append("<p>");
        buffer.append(bean.getDescription());
        buffer.append("</p>");
        return buffer.toString();
    }

    /**
     * A null description becomes a placeholder. Otherwise each newline becomes <br/> followed by
     * the newline, so "a\nb" becomes "a<br/>\nb".
     */
    private String formatAttrDesc(String desc)
    {
        StringBuffer buffer = new StringBuffer();

        if (desc != null) {
            buffer.append(desc.replaceAll("\\n", "<br/>\n"));
        }
        else {
            buffer.append("(no description)");
        }

        return buffer.toString();
    }

    /**
     * A null value becomes a placeholder. Each listed array type goes through Arrays.toString, so
     * an int[] {1, 2} prints as [1, 2]. CompositeData and TabularDataSupport are expanded into
     * HTML. Anything else, including the marker strings collect passes in, prints through
     * toString.
     */
    private String formatAttrValue(Object value)
    {
        StringBuffer buffer = new StringBuffer();

        if (value == null) {
            buffer.append("(null value)");
        }
        else {

            if (value instanceof String[]) {
                buffer.append(Arrays.toString((String[]) value));
            }
            else if (value instanceof Long[]) {
                buffer.append(Arrays.toString((Long[]) value));
            }
            else if (value instanceof long[]) {
                buffer.append(Arrays.toString((long[]) value));
            }
            else if (value instanceof Integer[]) {
                buffer.append(Arrays.toString((Integer[]) value));
            }
            else if (value instanceof int[]) {
                buffer.append(Arrays.toString((int[]) value));
            }
            else if (value instanceof Double[]) {
                buffer.append(Arrays.toString((Double[]) value));
            }
            else if (value instanceof double[]) {
                buffer.append(Arrays.toString((double[]) value));
            }
            else if (value instanceof CompositeData) {
                CompositeData comp = (CompositeData)value;
                buffer.append("<i>type: ");
                buffer.append(comp.getCompositeType().getDescription());
                buffer.append("</i><br/>");
                // Provides both the type description shown above and the item names that are
                // iterated below.
                CompositeType type = comp.getCompositeType();
                buffer.append("<ul>\n");
                Set<String> keys = type.keySet();

                // Each item is rendered through this same method, so a composite nested inside
                // another becomes a nested list.
                for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                    String name = it.next();
                    buffer.append("<li>");
                    buffer.append(name);
                    buffer.append(": ");
                    buffer.append(formatAttrValue(comp.get(name)));
                    buffer.append("</li>");
                }
                buffer.append("</ul>\n");
            }
            else if (value instanceof TabularDataSupport) {
                TabularDataSupport table = (TabularDataSupport)value;

                buffer.append("<table class=\"bean-table\">\n");
                buffer.append("<tr>\n");
                // print the table's index names as the table headers
                List<String> columnNames = table.getTabularType().getIndexNames();
                // Each index name becomes one header cell.
                for (Iterator<String> it = columnNames.iterator(); it.hasNext();) {
                    buffer.append("  <th>");
                    buffer.append(it.next());
                    buffer.append("</th>\n");
                }
                buffer.append("</tr>\n");

                // Each key of a TabularDataSupport is a List holding the index values of one row.
                for (Iterator rowIterator = table.keySet().iterator(); rowIterator.hasNext();) {
                    List<?> keys = (List<?>)rowIterator.next();
                    buffer.append("<tr>\n");
                    // The row is looked up once by its whole key, then rendered recursively, as a
                    // nested list, in each of its cells.
                    CompositeData valuedata = table.get(keys.toArray());

                    // Emits one cell for each index value, so the row has as many cells as there
                    // are header columns.
                    for (Iterator keyIterator = keys.iterator(); keyIterator.hasNext();) {
                        keyIterator.next();
                        buffer.append("  <td>");
                        buffer.append(formatAttrValue(valuedata));
                        buffer.append("</td>\n");
                    }
                    buffer.append("</tr>\n");
                }
                buffer.append("</table>\n");
            }
            else {
                buffer.append(value.toString());
            }
        }

        return buffer.toString();
    }

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        // Passing null for both the name pattern and the query returns every name registered with
        // the server.
        Set<ObjectName> mbeans = mBeanServer.queryNames(null, null);
        // A TreeSet uses natural ordering, so when ObjectName is Comparable the index and the
        // sections come out sorted by name; otherwise the server's own set order is kept.
        if (Comparable.class.isAssignableFrom(ObjectName.class))
            mbeans = new TreeSet<ObjectName>(mbeans);

        PrintStream out = new PrintStream(output);

        out.println("<html>");
        out.println("<head>");
        out.println("<title>MBean server: " + mBeanServer.getClass().getCanonicalName() + "</title>");
        out.println(new StringBuffer()
            .append("<style type=\"text/css\">\n")
            .append("  body, td {\n")
            .append("    font-size: 12px;\n")
            .append("    font-family: verdana,helvetica,arial,sans-serif;\n")
            .append("  }\n")
            .append("  table.bean-table {\n")
            .append("    width: 95%;\n")
            .append("  }")
            .append("  table.bean-table, th, td {\n")
            .append("    border-collapse:collapse;\n")
            .append("    border: 1px solid black;\n")
            .append("  }\n")
            .append("  th {\n")
            .append("    padding: 3px;\n")
            .append("    background-color:green;\n")
            .append("    color:white;\n")
            .append("  }\n")
            .append("  td {\n")
            .append("    padding: 3px;")
            .append("    vertical-align: top;\n")
            .append("    word-wrap: break-all;\n")
            .append("  }\n")
            .append("  div.indent {\n")
            .append("    padding-left: 20px;\n")
            .append("  }\n")
            .append("</style>")
            .toString());

        out.println("</head>");
        out.println("<body>");
        out.print("<h1>MBean server: " + mBeanServer.getClass().getCanonicalName() + "</h1>");
        out.println("<p>(" + mBeanServer.getMBeanCount() + " mbeans)</p>");

        // Numbers form the link targets. The second loop restarts at zero and walks the same set
        // again, so link-N in the index refers to the Nth section.
        int index = 0;
        out.println("<ul>");
        for (Iterator nameIterator = mbeans.iterator(); nameIterator.hasNext();) {
            ObjectName name = (ObjectName)nameIterator.next();
            out.print("  <li>");
            out.print("<a href=\"#link-" + index++ + "\">" + name.toString() + "</a>");
            out.println("</li>");
        }
        out.println("</ul>");

        index = 0;
        for (Iterator beanIterator = mbeans.iterator(); beanIterator.hasNext();) {
            ObjectName name = (ObjectName)beanIterator.next();
            // The number is taken before the try, so a bean whose MBeanInfo fails still uses up
            // its number and later anchors stay matched to the index.
            int anchor = index++;

            try {
                // If this call throws, none of the bean's section is printed, because the heading
                // comes after it; the catch below logs the failure.
                MBeanInfo bean = mBeanServer.getMBeanInfo(name);
                out.println("<h2><a name=\"link-" + anchor + "\">" + name.toString() + "</a></h2>");
                out.println("<div class=\"indent\">");
                out.println(getMbeanDescription(bean, name));

                out.println("<table class=\"bean-table\">");
                out.println("<col width=\"25%\"/>");
                out.println("<col width=\"25%\"/>");
                out.println("<col width=\"50%\"/>");

                out.println("<tr>");
                out.println("  <th>Name</th>");
                out.println("  <th>Value</th>");
                out.println("  <th>Description</th>");
                out.println("</tr>");

                MBeanAttributeInfo[] attrs = bean.getAttributes();
                // A null attribute array is treated as empty, so the table still gets its header
                // row.
                if (attrs == null) {
                    attrs = new MBeanAttributeInfo[0];
                }
                for (int i = 0; i < attrs.length; ++i) {
                    // Attributes named MBeanName are left out of the table.
                    if (!"MBeanName".equals(attrs[i].getName())) {

                        out.println("<tr>");

                        String attrName = attrs[i].getName();
                        String attrDesc = attrs[i].getDescription();

                        // This stays null after a failed read unless the cause is an
                        // UnsupportedOperationException; the check after the catch turns that null
                        // into an error message.
                        Object attrValue = null;

                        // Attributes that are not readable are never fetched; they get a marker
                        // instead.
                        if (attrs[i].isReadable()) {
                            try {
                                attrValue = mBeanServer.getAttribute(name, attrName);
                            }
                            catch (Exception e) {
                                String msg = e.getMessage();
                                // When the exception has a cause, the cause's message is reported
                                // instead of the outer exception's message.
                                if (e.getCause() != null) {
                                    // Logged as ignored rather than as an error; the row still
                                    // gets its cells.
                                    if (e.getCause() instanceof UnsupportedOperationException) {
                                        // attributes that don't support reading show a note instead of a value
                                        attrValue = "<emphasis>reading this attribute is not supported</emphasis>";
                                        logger.ignoredException("Ignored unreadable attribute", e);
                                    }
                                    msg = e.getCause().getMessage();
                                }
                                // Covers every failure not matched above, such as a cause of
                                // another type or no cause at all; these are logged as errors.
                                if (attrValue == null) {
                                    attrValue = "Cannot get attribute: " + msg;
                                    logger.error("Could not get attribute " + attrName, e);
                                }
                            }
                        }
                        else {
                            attrValue = "<emphasis>not readable</emphasis>";
                        }
                        out.print("  <td>");
                        out.print(attrName);
                        out.println("</td>");
                        out.print("  <td>");
                        // Marker and error strings set above reach the cell through
                        // formatAttrValue's toString branch.
                        out.print(formatAttrValue(attrValue));
                        out.println("</td>");
                        out.print("  <td>");
                        out.print(formatAttrDesc(attrDesc));
                        out.println("</td>");
                        out.println("</tr>");
                    }
                }
                out.println("</table>");
                out.println("</div>");
            }
            catch (Exception x) {
                logger.error("Could not get MBeanInfo for " + name.toString(), x);
            }
        }
        out.println("</body>");
        out.println("</html>");
    }

    /**
     * True only when a server was supplied.
     */
    public boolean enabled()
    {
        return (mBeanServer != null);
    }

    public String getCollectorName()
    {
        return "JMX MBean server dump";
    }

    public String getSuggestedLocation()
    {
        // Yields, for example, common/mbean-info.html where the file separator is '/'.
        return "common" + File.separator + "mbean-info.html";
    }
}
