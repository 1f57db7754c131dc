/*
 * Stand-in for the com.sun.javadoc doclet API, which JDK 17 no longer has. It holds only the
 * members that MBeanInterfaceDoclet calls; com.raldaro.common.stubs.javadoc.DocletHost serves them.
 */
package com.sun.javadoc;

/** The whole javadoc run. */
public interface RootDoc extends Doc, DocErrorReporter {
    /** The options the doclet accepted, each with its values, e.g. {"-d", "out"}. */
    String[][] options();

    /** The included classes and interfaces, nested ones too. */
    ClassDoc[] classes();
}
