package com.raldaro.common.tools.apf.mbean;

import com.raldaro.common.tools.annotation.ImplicitMBeanInterface;
import com.raldaro.common.tools.annotation.ImplicitMBeanInterfaceMethod;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessors;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.util.DeclarationFilter;
import com.sun.mirror.util.SourcePosition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * An annotation processing factory that generates MBean interfaces
 * from {@link ImplicitMBeanInterface} annotations.
 */
public class MBeanInterfaceApf implements AnnotationProcessorFactory {

    private static final char JAVA_SRC_STRING_QUOTE_CHAR = '"';
    private static final String MBEAN_INTERF_SUFFIX = "MBean";

    @SuppressWarnings("deprecation")
    private static final String MBEAN_INTERF_ANNOTATION_NAME =
        ImplicitMBeanInterface.class.getCanonicalName();

    @SuppressWarnings("deprecation")
    private static final Method MBEAN_INTERF_ANN_EXTENDS_METHOD =
        findMethod(ImplicitMBeanInterface.class, "extendsIF");

    @SuppressWarnings("deprecation")
    private static final Method MBEAN_INTERF_ANN_EXTENDS_MBEANS_METHOD =
        findMethod(ImplicitMBeanInterface.class, "extendsMBeans");

    @SuppressWarnings("deprecation")
    private static final Method MBEAN_INTERF_ANN_CONSTANTS_METHOD =
        findMethod(ImplicitMBeanInterface.class, "constants");

    @SuppressWarnings("deprecation")
    private static final Method MBEAN_INTERF_CONST_VAL_TYPE_METHOD =
        findMethod(ImplicitMBeanInterface.Const.class, "type");

    @SuppressWarnings("deprecation")
    private static final Method MBEAN_INTERF_CONST_VAL_NAME_METHOD =
        findMethod(ImplicitMBeanInterface.Const.class, "name");

    @SuppressWarnings("deprecation")
    private static final Method MBEAN_INTERF_CONST_VAL_VALUE_METHOD =
        findMethod(ImplicitMBeanInterface.Const.class, "value");

    static {
        assert MBEAN_INTERF_ANN_EXTENDS_METHOD.getReturnType().isArray();
        assert Class[].class.isAssignableFrom(
            MBEAN_INTERF_ANN_EXTENDS_METHOD.getReturnType());

        assert MBEAN_INTERF_ANN_EXTENDS_MBEANS_METHOD.getReturnType().isArray();
        assert Class[].class.isAssignableFrom(
            MBEAN_INTERF_ANN_EXTENDS_MBEANS_METHOD.getReturnType());

        assert ImplicitMBeanInterface.Const[].class.equals(
            MBEAN_INTERF_ANN_CONSTANTS_METHOD.getReturnType());

        assert String.class.equals(
            MBEAN_INTERF_CONST_VAL_TYPE_METHOD.getReturnType());
        assert String.class.equals(
            MBEAN_INTERF_CONST_VAL_NAME_METHOD.getReturnType());
        assert String.class.equals(
            MBEAN_INTERF_CONST_VAL_VALUE_METHOD.getReturnType());

    }

    private static Method findMethod(Class<?> clazz, String methodName) {
        Method[] methods = clazz.getDeclaredMethods();
        Method res = null;
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(methodName)) {
                continue;
            }
            if (res != null) {
                throw new IllegalArgumentException(
                    "Multiple methods found: " + methodName);
            }
            res = m;
        }
        if (res == null) {
            throw new IllegalArgumentException(
                "Method not found: " + methodName);
        }
        return res;
    }

    @SuppressWarnings("deprecation")
    private static final String MBEAN_METHOD_ANNOTATION_NAME =
        ImplicitMBeanInterfaceMethod.class.getCanonicalName();

    private static final Collection<String> sSupportedAnnotations =
        Collections.unmodifiableCollection(
            Arrays.asList(
                MBEAN_INTERF_ANNOTATION_NAME,
                MBEAN_METHOD_ANNOTATION_NAME,
                ImplicitMBeanInterface.Const.class.getCanonicalName()));

    public Collection<String> supportedAnnotationTypes() {
        return sSupportedAnnotations;
    }

    //
    // This APT does not process any option
    //
    public Collection<String> supportedOptions() {
        return Collections.emptySet();
    }

    public AnnotationProcessor getProcessorFor(
        Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {

        for (AnnotationTypeDeclaration atd : atds) {
            if (atd.getQualifiedName().equals(MBEAN_INTERF_ANNOTATION_NAME)) {
                return new GenerateMBeanInterfaceAp(env);
            }
        }
        return AnnotationProcessors.NO_OP;
    }

    //
    // Annotation processor that generates an MBean interface source file
    // for each specified class that carries the
    // {@link ImplicitMBeanInterface} annotation.
    //
    @SuppressWarnings("synthetic-access")
    private static class GenerateMBeanInterfaceAp
        implements AnnotationProcessor {

        private final AnnotationProcessorEnvironment mEnv;

        GenerateMBeanInterfaceAp(AnnotationProcessorEnvironment env) {
            mEnv = env;
        }

        public void process() {
            Collection<TypeDeclaration> classDecl =
                DeclarationFilter.getFilter(ClassDeclaration.class)
                    .filter(mEnv.getSpecifiedTypeDeclarations());
            for (TypeDeclaration type : classDecl) {
                for (AnnotationMirror am : type.getAnnotationMirrors()) {
                    AnnotationType at = am.getAnnotationType();
                    if (at.getDeclaration().getQualifiedName().equals(
                            MBEAN_INTERF_ANNOTATION_NAME)) {

                        generateMBeanInterface(
                            (ClassDeclaration) type, am, mEnv);
                    }
                }
            }
        }
    }

    // This exception can be thrown from various functions
    // to indicate that the input source contains invalid constructs
    // and/or annotation declarations.
    private static class InvalidSourceException extends Exception {
        private static final long serialVersionUID = 1L;
        private final SourcePosition mSourcePosition;
        private final String mMessage;

        public InvalidSourceException(SourcePosition pos, String msg) {
            mSourcePosition = pos;
            mMessage = msg;
        }
        public SourcePosition getSourcePosition() {
            return mSourcePosition;
        }
        @Override
        public String getMessage() {
            return mMessage;
        }
    }

    //
    // Generates the MBean interface source for an input class.
    // @param tp Class being processed.
    // @param mbeanInterfAm The {@link ImplicitMBeanInterface} annotation.
    // @param env Annotation processing environment.
    //
    private static void generateMBeanInterface(
        ClassDeclaration tp, AnnotationMirror mbeanInterfAm,
        AnnotationProcessorEnvironment env) {

        assert mbeanInterfAm.getAnnotationType().getDeclaration()
            .getQualifiedName().equals(MBEAN_INTERF_ANNOTATION_NAME);

        String mbeanIfName = tp.getQualifiedName() + MBEAN_INTERF_SUFFIX;
        String mbeanIfShortName = tp.getSimpleName() + MBEAN_INTERF_SUFFIX;
        try {
            // Create a memory storage to accumulate output
            // chars and write the source file as late as possible.

            ByteArrayOutputStream genText = new ByteArrayOutputStream();
            PrintWriter outputWriter = new PrintWriter(genText);

            try {
                emitGlobalFileHeader(outputWriter, mbeanInterfAm.getPosition());
                emitMBeanInterfDecl(outputWriter, tp, mbeanIfShortName, mbeanInterfAm);
            } catch (InvalidSourceException ex) {
                env.getMessager().printError(
                    ex.getSourcePosition(), ex.getMessage());
                return;
            }

            outputWriter.flush();
            outputWriter.close();

            PrintWriter genIfSource = env.getFiler().createSourceFile(
                mbeanIfName);

            genIfSource.write(genText.toString());

            genIfSource.close();

        } catch (IOException ex) {
            env.getMessager().printError(
                "Unable to write generated source for "
                + mbeanIfName + ": " + ex.getMessage());

            printStackTrace(ex, env.getMessager());

        } catch (RuntimeException ex) {
            env.getMessager().printError(
                "Internal error while generating source for "
                + mbeanIfName + ": " + ex);

            printStackTrace(ex, env.getMessager());
        }
    }

    //
    // Helper function for printing stack trace in the
    // case of unexpected error.
    //
    private static void printStackTrace(Throwable th, Messager log) {
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        PrintWriter p = new PrintWriter(trace);
        th.printStackTrace(p);

        p.flush();
        p.close();
        log.printError(trace.toString());
    }


    private static void emitGlobalFileHeader(
        PrintWriter dstFile, SourcePosition src) {

        dstFile.println("// **** Generated file. DO NOT EDIT! ****");
        dstFile.println("// Time: " + new Date());
        dstFile.println("// Source: " + src.file().getName());
        dstFile.println("// Compiler: " + MBeanInterfaceApf.class.getName());
        dstFile.println();
    }


    private static void emitPackage(PrintWriter dstFile, PackageDeclaration p) {
        dstFile.println("package " + p.getQualifiedName() + ";");
        dstFile.println();
    }

    private static void emitDocComment(PrintWriter dstFile, String doc) {
        if (doc == null || doc.trim().length() == 0) {
            return;
        }
        dstFile.println("/**");
        dstFile.println(doc);
        dstFile.println("*/");
    }



    private static void emitConstDecl(
        PrintWriter dstFile, AnnotationMirror mbeanInterfConst)
        throws InvalidSourceException {

        String typeName = null;
        String constName = null;
        String constVal = null;

        Map<AnnotationTypeElementDeclaration,AnnotationValue> params =
            mbeanInterfConst.getElementValues();

        for (Entry<AnnotationTypeElementDeclaration,AnnotationValue>
            entry : params.entrySet()) {

            String simpleName = entry.getKey().getSimpleName();
            String value = (String) entry.getValue().getValue();

            if (MBEAN_INTERF_CONST_VAL_TYPE_METHOD.getName().equals(
                simpleName)) {

                typeName = value;
                continue;
            }
            if (MBEAN_INTERF_CONST_VAL_NAME_METHOD.getName().equals(
                simpleName)) {

                constName = value;
                continue;
            }
            if (MBEAN_INTERF_CONST_VAL_VALUE_METHOD.getName().equals(
                simpleName)) {

                constVal = value;
                continue;
            }
        }
        if (typeName == null || constName == null || constVal == null) {
            throw new InvalidSourceException(
                mbeanInterfConst.getPosition(),
                "Invalid implicit interface const declaration");
        }
        constName = constName.toUpperCase(Locale.ENGLISH);

        //
        // If the const type is a String or if the string is fully
        // qualified, quote its value
        //
        if (String.class.getSimpleName().equals(typeName)
            || String.class.getName().equals(typeName)) {

            constVal = JAVA_SRC_STRING_QUOTE_CHAR
                + constVal.replace("\\", "\\\\").replace("\"", "\\\"")
                + JAVA_SRC_STRING_QUOTE_CHAR;
        }

        dstFile.println("public static final "
            + typeName + " " + constName + " = " + constVal + ";");
        dstFile.println();
    }


    private static void emitMethodGenericTypeParams(
        PrintWriter dstFile, MethodDeclaration m) {

        Collection<TypeParameterDeclaration> types =
            m.getFormalTypeParameters();

        if (types.isEmpty()) {
            return;
        }
        boolean first = true;
        dstFile.print("<");
        for (TypeParameterDeclaration t : types) {
            if (first) {
                first = false;
            } else {
                dstFile.print(", ");
            }
            dstFile.print(t.toString());
        }
        dstFile.print("> ");
    }


    private static void emitInterfMethodDecl(
        PrintWriter dstFile, MethodDeclaration m) {

        emitDocComment(dstFile, m.getDocComment());
        emitMethodGenericTypeParams(dstFile, m);
        dstFile.print(m.getReturnType().toString());
        dstFile.print(" ");
        dstFile.print(m.getSimpleName());
        dstFile.print("(");
        boolean first = true;
        for (ParameterDeclaration a : m.getParameters()) {
            if (first) {
                first = false;
            } else {
                dstFile.print(", ");
            }
            dstFile.print(a.toString());
        }
        dstFile.print(")");
        if (!m.getThrownTypes().isEmpty()) {
            dstFile.println();
            dstFile.print("\t\tthrows ");
            first = true;
            for (ReferenceType exc : m.getThrownTypes()) {
                if (first) {
                    first = false;
                } else {
                    dstFile.print(", ");
                }
                dstFile.print(exc.toString());
            }
        }

        dstFile.println(";");
        dstFile.println();
    }


    private static void emitMBeanInterfDecl(
        PrintWriter dstFile, ClassDeclaration implClass,
        String mbeanInterfShortName, AnnotationMirror mbeanInterfAm)
        throws InvalidSourceException {

        emitPackage(dstFile, implClass.getPackage());

        emitDocComment(dstFile, implClass.getDocComment());

        dstFile.println("public interface " + mbeanInterfShortName);

        List<String> extendsIfNames = new ArrayList<String>();

        Map<AnnotationTypeElementDeclaration,AnnotationValue> params =
            mbeanInterfAm.getElementValues();

        //
        // Process super interfaces which should be extended
        // by the generated MBean interface.
        //
        for (Entry<AnnotationTypeElementDeclaration,AnnotationValue>
            entry : params.entrySet()) {

            String simpleName = entry.getKey().getSimpleName();
            AnnotationValue value = entry.getValue();

            if (MBEAN_INTERF_ANN_EXTENDS_METHOD.getName()
                .equals(simpleName)) {

                @SuppressWarnings("unchecked")
                Collection<AnnotationValue> extendsTypes =
                    (Collection<AnnotationValue>) value.getValue();

                for (AnnotationValue superInterfAV : extendsTypes) {
                    if (!(superInterfAV.getValue() instanceof InterfaceType)) {
                        throw new InvalidSourceException(
                            value.getPosition(),
                            "MBean interfaces can only extend interfaces: "
                                + superInterfAV.getValue());
                    }
                    extendsIfNames.add(
                        ((InterfaceType) superInterfAV.getValue()).
                            getDeclaration().getQualifiedName());
                }
                continue;
            }

            if (MBEAN_INTERF_ANN_EXTENDS_MBEANS_METHOD.getName()
                .equals(simpleName)) {

                @SuppressWarnings("unchecked")
                Collection<AnnotationValue> extendsTypes =
                    (Collection<AnnotationValue>) value.getValue();

                for (AnnotationValue superMBeanAV : extendsTypes) {
                    if (!(superMBeanAV.getValue() instanceof ClassType)) {
                        throw new InvalidSourceException(
                            value.getPosition(),
                            "Declared super MBean is not a class: "
                                + superMBeanAV.getValue());
                    }
                    String superMBeanInterfName =
                        ((ClassType) superMBeanAV.getValue()).getDeclaration().
                            getQualifiedName()
                        + MBEAN_INTERF_SUFFIX;

                    extendsIfNames.add(superMBeanInterfName);
                }
            }
        }

        if (!extendsIfNames.isEmpty()) {
            dstFile.print("\t\textends ");

            boolean first = true;
            for (String ifaceName : extendsIfNames) {
                if (first) {
                    first = false;
                } else {
                    dstFile.println(",");
                    dstFile.print("\t\t");
                }
                dstFile.print(ifaceName);
            }
        }
        dstFile.println(" {");

        dstFile.println("// This is a generated interface! DO NOT EDIT!");
        dstFile.println();


        //
        // Process any implicit MBean interface constants that could be
        // used in the MBean implementation.
        //
        for (Entry<AnnotationTypeElementDeclaration,AnnotationValue>
            entry : params.entrySet()) {

            String simpleName = entry.getKey().getSimpleName();
            AnnotationValue value = entry.getValue();

            if (MBEAN_INTERF_ANN_CONSTANTS_METHOD.getName()
                .equals(simpleName)) {

                @SuppressWarnings("unchecked")
                Collection<AnnotationValue> constants =
                    (Collection<AnnotationValue>) value.getValue();

                for (AnnotationValue constAV : constants) {
                    if (!(constAV.getValue() instanceof AnnotationMirror)) {
                        throw new InvalidSourceException(
                            value.getPosition(),
                            "Invalid MBean constant value declaration: "
                            + constAV.getValue());
                    }

                    emitConstDecl(dstFile, (AnnotationMirror) constAV.getValue());
                }
            }
        }


        //
        // Process all class methods and add the methods that are
        // also part of the MBean interfaces
        //
        for (MethodDeclaration m : implClass.getMethods()) {
            for (AnnotationMirror am : m.getAnnotationMirrors()) {
                if (am.getAnnotationType().getDeclaration().getQualifiedName()
                    .equals(MBEAN_METHOD_ANNOTATION_NAME)) {
                    emitInterfMethodDecl(dstFile, m);
                }
            }
        }

        dstFile.println("}");
    }

}
