/*
 * Reads javadoc output and saves, for each selected class, a file of its class and method comments
 * with parameter names, types and texts. The javadoc tool calls optionLength to size each option
 * and then start, which builds one configured instance through create and feeds it every class.
 * For each class, shouldProcess filters it, buildText and the per-method process fill a
 * JavadocInfo, and the info is written under the destination directory. A failure in one class is
 * logged and the remaining classes are still handled.
 */
package com.raldaro.common.tools.apf.mbean;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.annotation15.JavadocInfo;
import com.raldaro.common.util.regexp.Regexp;
import com.sun.javadoc.AnnotationDesc;
import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.DocErrorReporter;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SeeTag;
import com.sun.javadoc.Tag;
import com.sun.javadoc.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MBeanInterfaceDoclet {
    private static final LogCategory CAT=LogCategory.getInstance(MBeanInterfaceDoclet.class);
    
    private static final String DESTINATION_DIR_OPTION_NAME="-d";
    private static final String ANNOTATION_OPTION_NAME="-annotation";
    private static final String CLASS_NAME_RE_OPTION_NAME="-classNameRegExp";
    
    private final File mDestDir;
    private final Regexp mIncludedClasses;
    private final Set<String> mIncludedAnnotations;
    
    public MBeanInterfaceDoclet(File destDir,Regexp includedClasses,Set<String> includedAnnotations) {
        mDestDir=destDir;
        mIncludedClasses=includedClasses;
        mIncludedAnnotations=includedAnnotations;
    }
    
    /**
     * Exceptions are caught per class so one bad class does not stop the run, and true is returned
     * even when some classes failed.
     */
    public static boolean start(RootDoc root) {
        MBeanInterfaceDoclet doclet=create(root);
        
        ClassDoc[] classes=root.classes();
        for (int i=0;i<classes.length;i++) {
            ClassDoc cd=classes[i];
            try {
                doclet.process(root,cd);
            } catch (Exception ex) {
                CAT.errorUnexpected("Error during MBean descriptor generation for: "+cd.qualifiedTypeName()+": "+ex,ex);
            }
        }
        return true;
    }
    
    /**
     * Each known option takes one value, so the count of 2 covers the option and its argument,
     * while 0 tells javadoc the option is not one of ours.
     */
    public static int optionLength(String option) {
        if (DESTINATION_DIR_OPTION_NAME.equals(option) ||
            ANNOTATION_OPTION_NAME.equals(option) ||
            CLASS_NAME_RE_OPTION_NAME.equals(option)) {
            
            return 2;
        } else {
            return 0;
        }
    }
    
    /**
     * Options are applied in order, so a later -d or -classNameRegExp replaces an earlier one,
     * while each -annotation adds another annotation name to the set.
     */
    private static MBeanInterfaceDoclet create(RootDoc root) {
        File dest=new File(".");
        Regexp classes=new Regexp(".");
        Set<String> annotations=new HashSet<String>(4);
        
        String[][] options=root.options();
        for (String[] opt:options) {
            if (DESTINATION_DIR_OPTION_NAME.equals(opt[0])) {
                dest=new File(opt[1]);
            } else if (ANNOTATION_OPTION_NAME.equals(opt[0])) {
                annotations.add(opt[1]);
            } else if (CLASS_NAME_RE_OPTION_NAME.equals(opt[0])) {
                classes=new Regexp(opt[1]);
            }
            
        }
        return new MBeanInterfaceDoclet(dest,classes,annotations);
    }
    
    /**
     * A class is selected when its qualified name matches the class pattern or when any of its
     * annotations has a qualified type name in the annotation set.
     */
    private boolean shouldProcess(ClassDoc cd) {
        if (mIncludedClasses.match(cd.qualifiedTypeName())!=null) {
            return true;
        }
        
        for (AnnotationDesc a:cd.annotations()) {
            if (mIncludedAnnotations.contains(a.annotationType().qualifiedTypeName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Nested classes come back from name() as "Outer.Inner", so dots there become '$' to give the
     * binary name, e.g. "p.Outer$Inner".
     */
    private static String getClassName(ClassDoc cd) {
        return cd.containingPackage().name()+"."+cd.name().replace(".","$");
    }
    
    /**
     * dimension() holds "[]" once per array level, so its length divided by 2 is the depth. For
     * example, String[][] becomes "[[Ljava.lang.String;" and int[] becomes "[I", as Class.getName()
     * gives them.
     */
    private static String getTypeName(Type type) {
        String typeName;
        if (type.isPrimitive()) {
            typeName=type.qualifiedTypeName();
        } else {
            typeName=getClassName(type.asClassDoc());
        }
        String dim=type.dimension();
        if (dim!=null && dim.length()!=0) {
            int dimensions=dim.length()/2;
            StringBuffer res=new StringBuffer();
            for (int i=0;i<dimensions;i++) {
                res.append("[");
            }
            if (!type.isPrimitive()) {
                res.append("L");
                res.append(typeName);
                res.append(";");
            } else {
                // The descriptor letter is the upper-cased initial, except for boolean and long.
                res.append(typeName.equals("boolean") ? 'Z' : typeName.equals("long") ? 'J' : Character.toUpperCase(typeName.charAt(0)));
            }
            return res.toString();
        } else {
            // Non-array types keep the plain primitive name or the binary class name, e.g. "int"
            // or "java.util.Map".
            return typeName;
        }
    }
    
    private void process(DocErrorReporter err,ClassDoc cd) {
        if (!shouldProcess(cd)) {
            return;
        }
        String comment="Generated from "+cd.qualifiedName()+" by "+getClass().getName();
        // The class-level text becomes the description of the stored info, and methods are added
        // to the same object before it is written.
        JavadocInfo info=new JavadocInfo(buildText(cd));
        {
            MethodDoc[] methods=cd.methods();
            for (MethodDoc md:methods) {
                process(err,md,info);
            }
        }
        // The file name is derived from the binary class name, so nested classes get their own
        // file, and missing parent directories are created first.
        String fileName=JavadocInfo.getStorageFileName(getClassName(cd));
        File file=new File(mDestDir,fileName);
        CommonFileUtil.mkdirsWithWarning(file.getParentFile());
        FileOutputStream fos=null;
        try {
            fos=new FileOutputStream(file);
            info.store(fos,comment);
        } catch (Exception ex) {
            // Wrapping lets start log the failure for this class and go on with the next one; the
            // stream is closed in either case.
            throw new IllegalStateException(ex);
        } finally {
            CommonFileUtil.close(fos);
        }
    }
    
    private static boolean meaningfulComment(Doc doc) {
        if (doc.tags("@return").length>0) {
            return true;
        }
        if (doc.tags("@param").length>0) {
            return true;
        }
        for (Tag tag:doc.inlineTags()) {
            if (tag.name().equals("Text") && tag.text().trim().length()>0) {
                return true;
            }
        }
        return false;
    }
    
    private static void process(DocErrorReporter err,MethodDoc md,JavadocInfo info) {
        if (!meaningfulComment(md)) {
            return;
        }
        String methodName=md.name();
        JavadocInfo.ParamInfo[] params=new JavadocInfo.ParamInfo[md.parameters().length];
        for (int i=0;i<md.parameters().length;i++) {
            Parameter p=md.parameters()[i];
            // Every parameter starts with an empty comment and its descriptor-style type name, so
            // parameters without a @param tag are still listed.
            params[i]=new JavadocInfo.ParamInfo(p.name(),"",getTypeName(p.type()));
        }
        for (Tag tag:md.tags()) {
            if (tag instanceof ParamTag) {
                ParamTag param=(ParamTag)tag;
                // A @param tag is matched by name, and a warning is printed only when the scan
                // reaches the last parameter without a match; with no parameters the loop body
                // never runs and no warning is printed.
                for (int i=0;i<params.length;i++) {
                    JavadocInfo.ParamInfo pi=params[i];
                    if (pi.getName().equals(param.parameterName())) {
                        params[i]=new JavadocInfo.ParamInfo(pi.getName(),param.parameterComment(),pi.getType()); 
                        break;
                    } else if (i==params.length-1) {
                        err.printWarning(param.position(),"Parameter definition not found: "+param.parameterName()+", method: "+md.name());
                    }
                }
            }
        }
        info.addMethod(new JavadocInfo.MethodInfo(methodName,buildText(md),Arrays.asList(params)));
    }
    
    private static String buildText(Doc doc) {
        StringBuffer text=new StringBuffer();
        for (Tag tag:doc.inlineTags()) {
            if (tag instanceof SeeTag) {
                SeeTag see=(SeeTag)tag;
                text.append("{");
                text.append(see.referencedClassName());
                if (see.referencedMemberName()!=null) {
                    text.append(".");
                    text.append(see.referencedMemberName());
                }
                text.append("}");
            } else {
                text.append(tag.text());
            }
        }
        for (Tag tag:doc.tags("@return")) {
            text.append("Returns: ");
            text.append(tag.text());
        }
        return text.toString();
    }
}
