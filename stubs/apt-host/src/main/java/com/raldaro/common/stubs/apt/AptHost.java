/*
 * Stand-in for the Java 5 apt tool, which JDK 17 no longer has. It is a JSR-269 processor that
 * javac runs; it hands the declarations of the compiled sources to an apt annotation-processor
 * factory through the com.sun.mirror interfaces (proxies answering only the members that
 * MBeanInterfaceApf calls) and gives it a Filer and a Messager over javac's. Run it as
 *   javac -processor com.raldaro.common.stubs.apt.AptHost -Afactory=FACTORY_CLASS
 *         -processorpath PATH -cp PATH -s GENERATED -d CLASSES SOURCES
 */
package com.raldaro.common.stubs.apt;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeVariable;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.SourcePosition;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Parameterizable;
import javax.lang.model.element.QualifiedNameable;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

/**
 * Runs the apt factory named by the "factory" option on each round's sources.
 */
@SupportedAnnotationTypes("*")
@SupportedOptions(AptHost.FACTORY_OPTION)
public class AptHost extends AbstractProcessor {
    static final String FACTORY_OPTION = "factory";

    private AnnotationProcessorFactory mFactory;

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (annotations.isEmpty()) {
            return false;
        }
        try {
            if (mFactory == null) {
                String name = processingEnv.getOptions().get(FACTORY_OPTION);
                if (name == null) {
                    processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "AptHost needs -A" + FACTORY_OPTION + "=<factory class>");
                    return false;
                }
                mFactory = (AnnotationProcessorFactory) Class.forName(name, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException ex) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Cannot load the apt factory: " + ex);
            return false;
        }
        Set<AnnotationTypeDeclaration> atds = new HashSet<AnnotationTypeDeclaration>();
        for (TypeElement a : annotations) {
            atds.add((AnnotationTypeDeclaration) mirror(a, null, null));
        }
        Set<TypeElement> types = ElementFilter.typesIn(roundEnv.getRootElements());
        mFactory.getProcessorFor(atds, (AnnotationProcessorEnvironment) proxy(AnnotationProcessorEnvironment.class, new Mirror(types, null, null))).process();
        return false;
    }

    private Object proxy(Class<?> iface, Mirror handler) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {iface}, handler);
    }

    /**
     * A mirror of a javax.lang.model element, type, annotation or value. owner and annotation
     * place it in the source.
     */
    private Object mirror(Object target, Element owner, AnnotationMirror annotation) {
        Class<?> iface = Declaration.class;
        if (target instanceof Element) {
            Element e = (Element) target;
            ElementKind k = e.getKind();
            iface = k == ElementKind.CLASS || k == ElementKind.RECORD ? ClassDeclaration.class
                : k == ElementKind.ENUM ? EnumDeclaration.class
                : k == ElementKind.INTERFACE ? InterfaceDeclaration.class
                : k == ElementKind.ANNOTATION_TYPE ? AnnotationTypeDeclaration.class
                : k == ElementKind.METHOD && e.getEnclosingElement().getKind() == ElementKind.ANNOTATION_TYPE ? AnnotationTypeElementDeclaration.class
                : k == ElementKind.METHOD ? MethodDeclaration.class
                : k == ElementKind.CONSTRUCTOR ? ConstructorDeclaration.class
                : k == ElementKind.FIELD ? FieldDeclaration.class
                : k == ElementKind.ENUM_CONSTANT ? EnumConstantDeclaration.class
                : k == ElementKind.PARAMETER ? ParameterDeclaration.class
                : k == ElementKind.TYPE_PARAMETER ? TypeParameterDeclaration.class
                : k == ElementKind.PACKAGE ? PackageDeclaration.class
                : Declaration.class;
            owner = e;
        } else if (target instanceof TypeMirror) {
            TypeMirror t = (TypeMirror) target;
            Element e = processingEnv.getTypeUtils().asElement(t);
            ElementKind k = e == null ? null : e.getKind();
            iface = t.getKind() == TypeKind.ARRAY ? ArrayType.class
                : t.getKind() == TypeKind.TYPEVAR ? TypeVariable.class
                : t.getKind() == TypeKind.WILDCARD ? WildcardType.class
                : t.getKind() == TypeKind.VOID ? VoidType.class
                : t.getKind().isPrimitive() ? PrimitiveType.class
                : k == ElementKind.ENUM ? EnumType.class
                : k == ElementKind.INTERFACE ? InterfaceType.class
                : k == ElementKind.ANNOTATION_TYPE ? AnnotationType.class
                : ClassType.class;
        } else if (target instanceof AnnotationMirror) {
            iface = com.sun.mirror.declaration.AnnotationMirror.class;
            annotation = (AnnotationMirror) target;
        }
        return proxy(iface, new Mirror(target, owner, annotation));
    }

    /**
     * javac's annotations are values too, so a value gets its mirror here, not from mirror().
     */
    private Object valueMirror(Object value, Element owner, AnnotationMirror annotation) {
        return proxy(com.sun.mirror.declaration.AnnotationValue.class, new Mirror(value, owner, annotation));
    }

    private List<Object> mirrors(Collection<?> targets, Element owner, AnnotationMirror annotation) {
        List<Object> res = new ArrayList<Object>();
        for (Object t : targets) {
            res.add(mirror(t, owner, annotation));
        }
        return res;
    }

    /**
     * Answers the called member from the target: the round's types (the environment), a
     * javax.lang.model Element, TypeMirror, AnnotationMirror or AnnotationValue, or, for a
     * SourcePosition, the owner with no target.
     */
    private final class Mirror implements InvocationHandler {
        private final Object mTarget;
        private final Element mOwner;
        private final AnnotationMirror mAnnotation;

        Mirror(Object target, Element owner, AnnotationMirror annotation) {
            mTarget = target;
            mOwner = owner;
            mAnnotation = annotation;
        }

        private Object position() {
            return proxy(SourcePosition.class, new Mirror(null, mOwner, mAnnotation));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String m = method.getName();
            Object t = mTarget;
            if (m.equals("equals")) {
                InvocationHandler h = args[0] != null && Proxy.isProxyClass(args[0].getClass()) ? Proxy.getInvocationHandler(args[0]) : null;
                return proxy == args[0] || t != null && h instanceof Mirror && t.equals(((Mirror) h).mTarget);
            } else if (m.equals("hashCode")) {
                return t == null ? System.identityHashCode(proxy) : t.hashCode();
            } else if (m.equals("getPosition")) {
                return position();
            }
            if (method.getDeclaringClass() == AnnotationProcessorEnvironment.class) {
                if (m.equals("getSpecifiedTypeDeclarations")) {
                    return mirrors((Collection<?>) t, null, null);
                } else if (m.equals("getMessager")) {
                    return proxy(Messager.class, new Mirror(null, null, null));
                } else if (m.equals("getFiler")) {
                    return proxy(Filer.class, new Mirror(null, null, null));
                } else if (m.equals("getOptions")) {
                    return processingEnv.getOptions();
                }
            } else if (method.getDeclaringClass() == Messager.class) {
                Diagnostic.Kind kind = m.equals("printError") ? Diagnostic.Kind.ERROR
                    : m.equals("printWarning") ? Diagnostic.Kind.WARNING : Diagnostic.Kind.NOTE;
                // Unlike apt, where a SourcePosition carries a file, line and column, a position
                // here reports the message against its owning element and annotation; a null
                // position or a one-argument call gives a message with no place.
                if (args.length == 1 || args[0] == null) {
                    processingEnv.getMessager().printMessage(kind, (String) args[args.length - 1]);
                } else {
                    Mirror pos = (Mirror) Proxy.getInvocationHandler(args[0]);
                    processingEnv.getMessager().printMessage(kind, (String) args[1], pos.mOwner, pos.mAnnotation);
                }
                return null;
            } else if (m.equals("createSourceFile")) {
                // Of Filer only createSourceFile is answered; apt's other Filer methods fall
                // through to the throw at the end.
                return new PrintWriter(processingEnv.getFiler().createSourceFile((String) args[0]).openWriter());
            } else if (m.equals("toString")) {
                if (t instanceof TypeParameterElement) {
                    StringBuilder sb = new StringBuilder(((Element) t).getSimpleName());
                    String sep = " extends ";
                    for (TypeMirror b : ((TypeParameterElement) t).getBounds()) {
                        if (!b.toString().equals("java.lang.Object")) {
                            sb.append(sep).append(b);
                            sep = " & ";
                        }
                    }
                    return sb.toString();
                } else if (t instanceof VariableElement && ((Element) t).getKind() == ElementKind.PARAMETER) {
                    return ((Element) t).asType() + " " + ((Element) t).getSimpleName();
                }
                return String.valueOf(t);
            } else if (m.equals("file")) {
                // Of SourcePosition only file() is answered, from the owner's compilation unit,
                // and it gives null when javac has no tree for the owner; line() and column(),
                // which apt provides, throw here.
                TreePath path = Trees.instance(processingEnv).getPath(mOwner);
                return path == null ? null : new File(path.getCompilationUnit().getSourceFile().toUri());
            } else if (t instanceof Element) {
                Element e = (Element) t;
                if (m.equals("getQualifiedName")) {
                    return ((QualifiedNameable) e).getQualifiedName().toString();
                } else if (m.equals("getSimpleName")) {
                    return e.getSimpleName().toString();
                } else if (m.equals("getDocComment")) {
                    return processingEnv.getElementUtils().getDocComment(e);
                } else if (m.equals("getAnnotationMirrors")) {
                    return mirrors(e.getAnnotationMirrors(), e, null);
                } else if (m.equals("getPackage")) {
                    return mirror(processingEnv.getElementUtils().getPackageOf(e), null, null);
                } else if (m.equals("getMethods")) {
                    return mirrors(ElementFilter.methodsIn(e.getEnclosedElements()), null, null);
                } else if (m.equals("getFormalTypeParameters")) {
                    return mirrors(((Parameterizable) e).getTypeParameters(), null, null);
                } else if (m.equals("getReturnType")) {
                    return mirror(((ExecutableElement) e).getReturnType(), e, null);
                } else if (m.equals("getParameters")) {
                    return mirrors(((ExecutableElement) e).getParameters(), null, null);
                } else if (m.equals("getThrownTypes")) {
                    return mirrors(((ExecutableElement) e).getThrownTypes(), e, null);
                } else if (m.equals("getType")) {
                    return mirror(e.asType(), e, null);
                }
            } else if (t instanceof TypeMirror) {
                if (m.equals("getDeclaration")) {
                    return mirror(processingEnv.getTypeUtils().asElement((TypeMirror) t), null, null);
                }
            } else if (method.getDeclaringClass() == com.sun.mirror.declaration.AnnotationMirror.class) {
                if (m.equals("getAnnotationType")) {
                    return mirror(((AnnotationMirror) t).getAnnotationType(), mOwner, null);
                } else if (m.equals("getElementValues")) {
                    Map<Object, Object> res = new LinkedHashMap<Object, Object>();
                    for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> en : ((AnnotationMirror) t).getElementValues().entrySet()) {
                        res.put(mirror(en.getKey(), null, null), valueMirror(en.getValue(), mOwner, mAnnotation));
                    }
                    return res;
                }
            }
            if (m.equals("getValue")) {
                Object v = ((AnnotationValue) t).getValue();
                if (v instanceof List) {
                    List<Object> res = new ArrayList<Object>();
                    for (Object item : (List<?>) v) {
                        res.add(valueMirror(item, mOwner, mAnnotation));
                    }
                    return res;
                }
                return v instanceof TypeMirror || v instanceof AnnotationMirror || v instanceof Element ? mirror(v, mOwner, mAnnotation) : v;
            }
            // Any member not answered above throws, whereas apt's own mirror implementations
            // answer every member of their interfaces, so a factory that calls other members fails
            // under this host.
            throw new UnsupportedOperationException(method + " on " + t);
        }
    }
}
