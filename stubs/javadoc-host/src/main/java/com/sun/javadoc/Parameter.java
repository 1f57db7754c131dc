/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** A parameter of a method. */
public interface Parameter {
    String name();

    Type type();
}
