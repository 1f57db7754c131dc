/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** An "@see" or "{@link}" tag. */
public interface SeeTag extends Tag {
    /** The qualified name of the referenced class, or the name as written if it is not found. */
    String referencedClassName();

    /** The member part after "#", e.g. "foo(int)", or null for a class reference. */
    String referencedMemberName();
}
