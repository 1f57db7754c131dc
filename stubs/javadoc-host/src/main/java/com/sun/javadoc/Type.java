/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** A type as written in a declaration. */
public interface Type {
    /** The qualified name without dimensions, e.g. "int" or "java.lang.String". */
    String qualifiedTypeName();

    /** "[]" once per array level, "" for no array. */
    String dimension();

    boolean isPrimitive();

    /** The class of this type (of the erasure for a type variable), or null for a primitive. */
    ClassDoc asClassDoc();
}
