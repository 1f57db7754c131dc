/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** A tag of a comment: a block tag, an inline tag or a run of text (named "Text"). */
public interface Tag {
    /** The tag name with its "@", e.g. "@return", or "Text". */
    String name();

    String text();

    SourcePosition position();
}
