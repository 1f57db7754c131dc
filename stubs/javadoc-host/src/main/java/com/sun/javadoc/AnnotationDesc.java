/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** An annotation on a program element. */
public interface AnnotationDesc {
    AnnotationTypeDoc annotationType();
}
