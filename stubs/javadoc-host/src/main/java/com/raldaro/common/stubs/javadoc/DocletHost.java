/*
 * Stand-in for the old javadoc host of com.sun.javadoc doclets, which JDK 17 no longer has. It is
 * a doclet for JDK 17's javadoc that shows the DocletEnvironment through the stand-in
 * com.sun.javadoc interfaces (proxies answering only the members that MBeanInterfaceDoclet calls)
 * and runs MBeanInterfaceDoclet.start on them. Run it as
 *   javadoc -doclet com.raldaro.common.stubs.javadoc.DocletHost -docletpath PATH -d OUT
 *           [-classNameRegExp RE] [-annotation FQCN] SOURCES
 */
package com.raldaro.common.stubs.javadoc;

import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.AnnotationTypeDoc;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Tag;
import com.sun.javadoc.Type;
import com.sun.source.doctree.BlockTagTree;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.InlineTagTree;
import com.sun.source.doctree.LinkTree;
import com.sun.source.doctree.LiteralTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.util.DocTreePath;
import com.sun.source.util.TreePath;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Runs MBeanInterfaceDoclet in JDK 17's javadoc.
 */
public class DocletHost implements Doclet {
    private static final String DOCLET_CLASS_NAME = "com.raldaro.common.tools.apf.mbean.MBeanInterfaceDoclet";
    private static final String[] OPTION_NAMES = {"-d", "-annotation", "-classNameRegExp"};

    private final List<String[]> mOptions = new ArrayList<String[]>();
    private Reporter mReporter;
    private DocletEnvironment mEnv;
    private Class<?> mDoclet;

    public void init(Locale locale, Reporter reporter) {
        mReporter = reporter;
    }

    public String getName() {
        return "DocletHost";
    }

    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }

    /**
     * The doclet's options, with as many values as its optionLength gives less one.
     */
    public Set<? extends Option> getSupportedOptions() {
        Set<Option> res = new HashSet<Option>();
        for (final String name : OPTION_NAMES) {
            final int count = (Integer) call("optionLength", new Class<?>[] {String.class}, name) - 1;
            res.add(new Option() {
                public int getArgumentCount() {
                    return count;
                }
                public String getDescription() {
                    return "an option of " + DOCLET_CLASS_NAME;
                }
                public Kind getKind() {
                    return Kind.STANDARD;
                }
                public List<String> getNames() {
                    return Arrays.asList(name);
                }
                public String getParameters() {
                    return "<value>";
                }
                public boolean process(String option, List<String> arguments) {
                    List<String> opt = new ArrayList<String>();
                    opt.add(name);
                    opt.addAll(arguments);
                    mOptions.add(opt.toArray(new String[opt.size()]));
                    return true;
                }
            });
        }
        return res;
    }

    public boolean run(DocletEnvironment env) {
        mEnv = env;
        return (Boolean) call("start", new Class<?>[] {RootDoc.class}, mirror(RootDoc.class, env));
    }

    private Object call(String method, Class<?>[] types, Object arg) {
        try {
            if (mDoclet == null) {
                mDoclet = Class.forName(DOCLET_CLASS_NAME);
            }
            return mDoclet.getMethod(method, types).invoke(null, arg);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Object mirror(Class<?> iface, Object target) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {iface}, new Mirror(target));
    }

    private ClassDoc classDoc(Element e) {
        return (ClassDoc) mirror(e.getKind() == ElementKind.ANNOTATION_TYPE ? AnnotationTypeDoc.class : ClassDoc.class, e);
    }

    private <T> T[] mirrors(Class<T> iface, List<?> targets) {
        @SuppressWarnings("unchecked")
        T[] res = (T[]) java.lang.reflect.Array.newInstance(iface, targets.size());
        for (int i = 0; i < res.length; i++) {
            res[i] = iface == ClassDoc.class ? iface.cast(classDoc((Element) targets.get(i)))
                : iface.cast(targets.get(i) instanceof TagData ? ((TagData) targets.get(i)).proxy() : mirror(iface, targets.get(i)));
        }
        return res;
    }

    /**
     * A tag of a comment: the values the tag interfaces give, and the element that holds it.
     */
    private final class TagData {
        private final Class<?> mIface;
        private final String mName;
        private final String mText;
        private final String mFirst;
        private final String mSecond;
        private final Element mOwner;

        TagData(Class<?> iface, String name, String text, String first, String second, Element owner) {
            mIface = iface;
            mName = name;
            mText = text;
            mFirst = first;
            mSecond = second;
            mOwner = owner;
        }

        Object proxy() {
            return mirror(mIface, this);
        }
    }

    private static String text(List<? extends DocTree> trees) {
        StringBuilder sb = new StringBuilder();
        for (DocTree t : trees) {
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * The comment body as runs of text (named "Text") and inline tags; {@link} becomes a SeeTag.
     */
    private List<TagData> inlineTags(Element e) {
        List<TagData> res = new ArrayList<TagData>();
        DocCommentTree dct = mEnv.getDocTrees().getDocCommentTree(e);
        if (dct == null) {
            return res;
        }
        StringBuilder run = new StringBuilder();
        for (DocTree t : dct.getFullBody()) {
            if (!(t instanceof InlineTagTree)) {
                run.append(t);
                continue;
            }
            if (run.length() > 0) {
                res.add(new TagData(Tag.class, "Text", run.toString(), null, null, e));
                run.setLength(0);
            }
            String name = "@" + ((InlineTagTree) t).getTagName();
            if (t instanceof LinkTree) {
                res.add(seeTag(e, dct, (LinkTree) t, name));
            } else if (t instanceof LiteralTree) {
                res.add(new TagData(Tag.class, name, ((LiteralTree) t).getBody().getBody(), null, null, e));
            } else {
                // Inline tags other than links and literals keep their whole source form as text,
                // braces and tag name included, whereas the old host's text() gave only the part
                // after the tag name.
                res.add(new TagData(Tag.class, name, t.toString(), null, null, e));
            }
        }
        if (run.length() > 0) {
            res.add(new TagData(Tag.class, "Text", run.toString(), null, null, e));
        }
        return res;
    }

    private TagData seeTag(Element e, DocCommentTree dct, LinkTree link, String name) {
        String sig = link.getReference().getSignature();
        int hash = sig.indexOf('#');
        String className = hash < 0 ? sig : sig.substring(0, hash);
        String member = hash < 0 ? null : sig.substring(hash + 1);
        TreePath path = mEnv.getDocTrees().getPath(e);
        Element ref = path == null ? null
            : mEnv.getDocTrees().getElement(new DocTreePath(new DocTreePath(new DocTreePath(path, dct), link), link.getReference()));
        while (ref != null && !(ref instanceof TypeElement)) {
            ref = ref.getEnclosingElement();
        }
        if (ref != null) {
            className = ((TypeElement) ref).getQualifiedName().toString();
        }
        return new TagData(SeeTag.class, name, sig + " " + text(link.getLabel()), className, member, e);
    }

    /**
     * The block tags of the comment; "@param" gives a ParamTag.
     */
    private List<TagData> blockTags(Element e, String only) {
        List<TagData> res = new ArrayList<TagData>();
        DocCommentTree dct = mEnv.getDocTrees().getDocCommentTree(e);
        if (dct == null) {
            return res;
        }
        for (DocTree t : dct.getBlockTags()) {
            String name = "@" + ((BlockTagTree) t).getTagName();
            if (only != null && !name.equals(only.startsWith("@") ? only : "@" + only)) {
                continue;
            }
            if (t instanceof ParamTree) {
                ParamTree p = (ParamTree) t;
                String pname = p.isTypeParameter() ? "<" + p.getName() + ">" : p.getName().toString();
                String comment = text(p.getDescription());
                res.add(new TagData(ParamTag.class, name, pname + " " + comment, pname, comment, e));
            } else {
                res.add(new TagData(Tag.class, name, t.toString().substring(name.length()).trim(), null, null, e));
            }
        }
        return res;
    }

    private static TypeMirror component(TypeMirror t) {
        while (t.getKind() == TypeKind.ARRAY) {
            t = ((ArrayType) t).getComponentType();
        }
        return t;
    }

    /**
     * Answers the called member from the target: the DocletEnvironment (RootDoc), an Element
     * (ClassDoc, PackageDoc, MethodDoc, Parameter, SourcePosition), a TypeMirror (Type), an
     * AnnotationMirror (AnnotationDesc) or a TagData (Tag, ParamTag, SeeTag).
     */
    private final class Mirror implements InvocationHandler {
        private final Object mTarget;

        Mirror(Object target) {
            mTarget = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String m = method.getName();
            Object t = mTarget;
            // Equality here is proxy identity, and each lookup builds a new proxy, so two ClassDoc
            // values for the same class are neither equal nor identical; the old javadoc host
            // handed out one object per element, so comparing or caching by identity worked there
            // and does not here.
            if (m.equals("equals")) {
                return proxy == args[0];
            } else if (m.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (m.equals("toString")) {
                return String.valueOf(t);
            }
            if (t instanceof TagData) {
                TagData tag = (TagData) t;
                if (m.equals("name")) {
                    return tag.mName;
                } else if (m.equals("text")) {
                    return tag.mText;
                } else if (m.equals("position")) {
                    return mirror(SourcePosition.class, tag.mOwner);
                } else if (m.equals("parameterName") || m.equals("referencedClassName")) {
                    return tag.mFirst;
                } else if (m.equals("parameterComment") || m.equals("referencedMemberName")) {
                    return tag.mSecond;
                }
            } else if (t instanceof DocletEnvironment) {
                if (m.equals("options")) {
                    // Only the options named in OPTION_NAMES are recorded, each as its name
                    // followed by its values, unlike the old host, whose options() returned every
                    // command-line option, javadoc's own included.
                    return mOptions.toArray(new String[mOptions.size()][]);
                } else if (m.equals("classes")) {
                    return mirrors(ClassDoc.class, new ArrayList<TypeElement>(ElementFilter.typesIn(mEnv.getIncludedElements())));
                } else if (m.equals("printWarning")) {
                    if (args[0] == null) {
                        mReporter.print(Diagnostic.Kind.WARNING, (String) args[1]);
                    } else {
                        Element e = (Element) ((Mirror) Proxy.getInvocationHandler(args[0])).mTarget;
                        mReporter.print(Diagnostic.Kind.WARNING, e, (String) args[1]);
                    }
                    return null;
                }
            } else if (t instanceof AnnotationMirror) {
                if (m.equals("annotationType")) {
                    return classDoc(((AnnotationMirror) t).getAnnotationType().asElement());
                }
            } else if (t instanceof TypeMirror) {
                TypeMirror c = component((TypeMirror) t);
                if (m.equals("qualifiedTypeName")) {
                    return c.getKind().isPrimitive() ? c.toString() : mEnv.getTypeUtils().erasure(c).toString();
                } else if (m.equals("dimension")) {
                    StringBuilder dim = new StringBuilder();
                    for (TypeMirror a = (TypeMirror) t; a.getKind() == TypeKind.ARRAY; a = ((ArrayType) a).getComponentType()) {
                        dim.append("[]");
                    }
                    return dim.toString();
                } else if (m.equals("isPrimitive")) {
                    return c.getKind().isPrimitive();
                } else if (m.equals("asClassDoc")) {
                    Element e = mEnv.getTypeUtils().asElement(mEnv.getTypeUtils().erasure(c));
                    return e == null ? null : classDoc(e);
                }
            } else if (t instanceof Element) {
                Element e = (Element) t;
                if (m.equals("name")) {
                    if (e instanceof TypeElement) {
                        String pkg = mEnv.getElementUtils().getPackageOf(e).getQualifiedName().toString();
                        String name = ((TypeElement) e).getQualifiedName().toString();
                        return pkg.length() == 0 ? name : name.substring(pkg.length() + 1);
                    }
                    return e instanceof PackageElement ? ((PackageElement) e).getQualifiedName().toString() : e.getSimpleName().toString();
                } else if (m.equals("qualifiedName") || m.equals("qualifiedTypeName")) {
                    return ((TypeElement) e).getQualifiedName().toString();
                } else if (m.equals("containingPackage")) {
                    return mirror(PackageDoc.class, mEnv.getElementUtils().getPackageOf(e));
                } else if (m.equals("annotations")) {
                    return mirrors(AnnotationDesc.class, e.getAnnotationMirrors());
                } else if (m.equals("methods")) {
                    List<ExecutableElement> methods = new ArrayList<ExecutableElement>();
                    for (ExecutableElement md : ElementFilter.methodsIn(e.getEnclosedElements())) {
                        if (mEnv.isIncluded(md)) {
                            methods.add(md);
                        }
                    }
                    return mirrors(MethodDoc.class, methods);
                } else if (m.equals("parameters")) {
                    return mirrors(Parameter.class, ((ExecutableElement) e).getParameters());
                } else if (m.equals("type")) {
                    return mirror(Type.class, ((VariableElement) e).asType());
                } else if (m.equals("inlineTags")) {
                    return mirrors(Tag.class, inlineTags(e));
                } else if (m.equals("tags")) {
                    return mirrors(Tag.class, blockTags(e, args == null ? null : (String) args[0]));
                } else if (m.equals("dimension")) {
                    return "";
                } else if (m.equals("isPrimitive")) {
                    return false;
                } else if (m.equals("asClassDoc")) {
                    return proxy;
                }
            }
            // Members not answered above throw here, for instance name() or tags() on the RootDoc,
            // while the old host answered every member of its interfaces.
            throw new UnsupportedOperationException(method + " on " + t);
        }
    }
}
