/*
 * Stores a JavadocInfo with a class description and one method of two parameters, reads it back
 * through the stream constructor and checks each stored text and type, including the array
 * descriptor "[I". It then merges a second JavadocInfo into the loaded one and checks the storage
 * file name built from a class name.
 */
package com.raldaro.common.util.annotation15;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

public class TestJavadocInfo extends TestCase
{
    public void testStoreLoadAndMerge() throws Exception {
        JavadocInfo info = new JavadocInfo("A pump.");
        info.addMethod(new JavadocInfo.MethodInfo("pump", "Pumps.", Arrays.asList(
            new JavadocInfo.ParamInfo("sizes", "the sizes", "[I"),
            new JavadocInfo.ParamInfo("name", "", "java.lang.String"))));
        // store writes to any OutputStream, so an in-memory buffer lets its bytes go straight into
        // the loading constructor below.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        info.store(out, "test");

        JavadocInfo loaded = new JavadocInfo(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("A pump.", loaded.getDescription());
        assertEquals(1, loaded.getMethods().size());
        JavadocInfo.MethodInfo mi = loaded.getMethods().get(0);
        assertEquals("pump", mi.getName());
        assertEquals("Pumps.", mi.getDescription());
        assertEquals(2, mi.getParameters().size());
        assertEquals("sizes", mi.getParameters().get(0).getName());
        assertEquals("the sizes", mi.getParameters().get(0).getDescription());
        assertEquals("[I", mi.getParameters().get(0).getType());
        assertEquals("java.lang.String", mi.getParameters().get(1).getType());

        JavadocInfo from = new JavadocInfo("Base.");
        from.addMethod(new JavadocInfo.MethodInfo("pump", "Other.", mi.getParameters()));
        from.addMethod(new JavadocInfo.MethodInfo("stop", "Stops.", Collections.<JavadocInfo.ParamInfo>emptyList()));
        // merge changes its first argument: it keeps that object's description and its text for a
        // method both have, and appends "stop", which only the second has, after the existing
        // method.
        JavadocInfo.merge(loaded, from);
        assertEquals("A pump.", loaded.getDescription());
        assertEquals(2, loaded.getMethods().size());
        assertEquals("Pumps.", loaded.getMethods().get(0).getDescription());
        assertEquals("stop", loaded.getMethods().get(1).getName());
        // Dots in the class name become slashes, the nested-class '$' is kept, and ".javadoc" is
        // appended.
        assertEquals("com/x/Outer$Inner.javadoc", JavadocInfo.getStorageFileName("com.x.Outer$Inner"));
    }
}
