/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** A documented item: class, method, package or the whole run. */
public interface Doc {
    String name();

    /** All block tags, in source order. */
    Tag[] tags();

    /** The block tags of one kind, e.g. "@return" (the "@" may be left out). */
    Tag[] tags(String tagname);

    /** The main description as text tags (named "Text") and inline tags. */
    Tag[] inlineTags();
}
