/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** A class or interface; name() is the name within its package, e.g. "Outer.Inner". */
public interface ClassDoc extends ProgramElementDoc, Type {
    /** The included methods declared in this class. */
    MethodDoc[] methods();
}
