package com.raldaro.common.util.annotation15;

import com.raldaro.common.log.LogCategory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Utility methods for adding javadoc information to MBeanInfo. The javadoc
 * information is read from a resource whose name is derived from the class
 * name. If a class in the given hierarchy does not have any Javadoc, it is
 * ignored.
 * <p>
 * Implementation note: the algorithm attempts to figure out the method/class
 * that correspond to the given MBeanInfo. For that reason, it attemps to
 * load the class corresponding to the given MBeanInfo. If this loading fails,
 * no javadocs are extracted.
 */
public final class MBeanInfoUtil {
    private static final LogCategory CAT = LogCategory.getInstance(MBeanInfoUtil.class);
    private static final MBeanParameterInfo[] NO_PARAMS = new MBeanParameterInfo[0];

    /**
     * Annotates the given source MBeanInfo with javadoc contained in the given
     * classes and interfaces, list of which is given as classesAndInterfaces.
     *
     * @param   srcInfo     the source mbeaninfo
     * @param   ldr         the class loader to do class and resource lookups
     * @param   classesAndInterfaces   list of Class objects that correspond to
     *                      the actual class and interfaces that this MBeanInfo
     *                      represents / implements. The list is scaned in order
     *                      and any non-empty javadoc information is combined.
     *                      This is useful in cases where the given class uses
     *                      dependency injection. The given source mbeaninfo
     *                      describes the injected class, and the given list of
     *                      class and interfaces represents the corresponding
     *                      java class and the interface.
     *
     * @return the (only when there is a problem) original info or the new info.
     */
    public static MBeanInfo annotate(MBeanInfo srcInfo, ClassLoader ldr,
                            List<Class> classesAndInterfaces) {

        // Any failure here falls back to srcInfo unchanged, so a javadoc problem never stops the
        // MBean from being described.
        try {
            JavadocInfo info = null;
            // Classes are scanned in list order. The first one whose hierarchy has any javadoc
            // becomes the base, and later ones are merged into it. Classes with no javadoc
            // resource anywhere in their hierarchy are skipped.
            for (Class clazz : classesAndInterfaces) {
                JavadocInfo classInfo = loadAllJavadocInfo(clazz, ldr);
                if (classInfo == null) {
                    continue;
                }

                if (info == null) {
                    info = classInfo;
                }
                else {
                    JavadocInfo.merge(info, classInfo);
                }
            }

            // If no class had any javadoc, the info is returned as it was.
            if (info == null) {
                return srcInfo;
            }
                
            return annotate(srcInfo, info);
        }
        catch (Exception ex) {
            //
            // we don't really want to ever fail if we cannot
            // augment the usual mbean information with javadoc
            //
            CAT.ignoreException("Could not annotate MBeanInfo for: " +
                            srcInfo.getClassName(), ex);

            return srcInfo;
        }
    }

    /**
     * Annotates the given MBeanInfo with javadoc information.
     * @param   srcInfo  source mbean info
     * @param   ldr     the class loader to be used for loading resources.
     *
     * @return  if javadoc was extracted successfully, the returned value
     *          has adjusted parameter and description fields on 
     *          MBeanAttributeInfo and MBeanOperationInfo. If an error
     *          occurs while adding javadoc, this original info is returned
     */
    public static MBeanInfo annotate(MBeanInfo srcInfo, ClassLoader ldr) {
        try {
            //
            // try to load up
            //
            Class mbeanClass = ldr.loadClass(srcInfo.getClassName());
            // Dynamic MBeans are returned unchanged, without any resource lookup.
            if (DynamicMBean.class.isAssignableFrom(mbeanClass)) {
                // if we cannot annotate dynamic mbeans, don't even try
                return srcInfo;
            }

            JavadocInfo info = loadAllJavadocInfo(mbeanClass, ldr);

            if (info == null) {
                return srcInfo;
            }

            return annotate(srcInfo, info);
        }
        catch (Exception ex) {
            //
            // we don't really want to ever fail if we cannot
            // augment the usual mbean information with javadoc
            //
            CAT.ignoreException("Could not annotate MBeanInfo for: " +
                            srcInfo.getClassName(), ex);

            return srcInfo;
        }
    }

    /**
     * Loads all javadoc information and merges them. The given class is
     * processed first, then its interfaces (recursively), then its
     * superclass (recursively). The first info found is the base into which
     * all subsequent infos are merged.
     * @param   clazz   the class for which javadoc should be loaded
     *
     * @return  the (non-null) merged javadoc info or null.
     */
    private static JavadocInfo loadAllJavadocInfo(Class clazz, ClassLoader ldr) {
        List<JavadocInfo> res = new ArrayList<JavadocInfo>();

        // Start time, used only for the debug timing message below.
        long ts = System.nanoTime();

        addAllJavadocInfo(res, clazz, ldr);

        //
        // combine all the infos
        //
        JavadocInfo merged = null;
        // The first info in traversal order, normally the class's own, is the base, and the rest
        // are merged into it.
        for (JavadocInfo ji : res) {
            if (merged == null) {
                merged = ji;
            }
            else {
                JavadocInfo.merge(merged, ji);
            }
        }

        if (CAT.isDebugEnabled()) {
            CAT.debug2("loadAllJavadocInfo: " + clazz.getName() + ", nanos: " +
                                (System.nanoTime() - ts));
        }

        return merged;
    }

    /**
     * Adds javadoc information for all *resources* corresponding to the given
     * class, its superclasses and the super interfaces.
     */
    private static void addAllJavadocInfo(List<JavadocInfo> infoList, Class clazz,
                    ClassLoader ldr) {
        
        // Interfaces have a null superclass, so null ends the walk up from an interface. Object's
        // resource is never looked up. An interface reachable by several paths is visited, and its
        // resource read, once per path.
        if (clazz == null || clazz.getName().equals("java.lang.Object")) {
            return;
        }

        // The class's own resource comes first, then each interface with its super interfaces
        // depth first, then the superclass chain. This order decides which info is the merge base.
        addJavadocInfo(infoList, clazz, ldr);

        for (Class ifClass : clazz.getInterfaces()) {
            addAllJavadocInfo(infoList, ifClass, ldr);
        }

        // process the superclass
        addAllJavadocInfo(infoList, clazz.getSuperclass(), ldr);
    }

    private static void addJavadocInfo(List<JavadocInfo> infoList, Class clazz,
                    ClassLoader ldr) {
        try {
            String resourceName = JavadocInfo.getStorageFileName(clazz.getName());
            // A class without a javadoc resource is skipped silently. An unreadable resource is
            // logged and skipped, and the walk goes on with the other classes.
            URL resUrl = ldr.getResource(resourceName);

            if (resUrl == null) {
                // ignore when there is no javadoc
                return;
            }

            InputStream is = resUrl.openStream();
            try {
                JavadocInfo info = new JavadocInfo(is);
                infoList.add(info);
            }
            finally {
                // Closed even when parsing throws.
                is.close();
            }

        }
        catch (Exception ex) {
            CAT.ignoreException("addJavadocInfo: " + clazz.getName() + ": " +
                                ex, ex);
        }
    }

    private static MBeanInfo annotate(MBeanInfo srcInfo, JavadocInfo info) {
        MBeanAttributeInfo[] sattr = srcInfo.getAttributes();
        MBeanAttributeInfo[] attr = new MBeanAttributeInfo[sattr.length];
        for (int i = 0; i < sattr.length; i++) {
            attr[i] = annotate(sattr[i], info);
        }

        MBeanOperationInfo[] soper = srcInfo.getOperations();
        MBeanOperationInfo[] oper = new MBeanOperationInfo[soper.length];
        for (int i = 0; i < oper.length; i++) {
            oper[i] = annotate(soper[i], info);
        }

        // Only the MBean description, attribute descriptions and operation signatures change.
        // Constructors and notifications are passed through as they were.
        return new MBeanInfo(srcInfo.getClassName(),
            info.getDescription(),
            attr,
            srcInfo.getConstructors(),
            oper,
            srcInfo.getNotifications());
    }

    private static MBeanOperationInfo annotate(MBeanOperationInfo oi,
                    JavadocInfo info) {
        MBeanParameterInfo[] sp = oi.getSignature();

        // Only a javadoc method with the same name and exactly the same parameter type strings is
        // used; otherwise the operation is returned unchanged.
        JavadocInfo.MethodInfo mi = findMethod(info, oi.getName(), oi.getSignature());
        if (mi != null) {
            MBeanParameterInfo[] params = new MBeanParameterInfo[sp.length];

            int idx = 0;
            // matches() has ensured the javadoc has exactly sp.length parameters, so sp[idx] stays
            // in range. Names and descriptions come from the javadoc, types from the source
            // signature.
            for (JavadocInfo.ParamInfo pi : mi.getParameters()) {
                MBeanParameterInfo srcParam = sp[idx];
                params[idx] = new MBeanParameterInfo(pi.getName(),
                                srcParam.getType(), pi.getDescription());
                idx++;
            }

            return new MBeanOperationInfo(oi.getName(), mi.getDescription(),
                    params, oi.getReturnType(), oi.getImpact());
        }

        return oi;
    }

    private static boolean matches(JavadocInfo.MethodInfo mi, String name,
                    MBeanParameterInfo[] params) {
        if (!mi.getName().equals(name)) {
            return false;
        }

        if (mi.getParameters().size() != params.length) {
            return false;
        }

        int idx = 0;
        for (JavadocInfo.ParamInfo pi : mi.getParameters()) {
            // Type names are compared as exact strings, so a javadoc type of "String" does not
            // match an MBean type of "java.lang.String".
            if (!pi.getType().equals(params[idx].getType())) {
                return false;
            }
            idx++;
        }

        return true;
    }

    private static MBeanAttributeInfo annotate(MBeanAttributeInfo ai, JavadocInfo info) {
        // For attribute "Size" of type int, the description comes from the first of getSize(),
        // setSize(int) or isSize() found in the javadoc.
        JavadocInfo.MethodInfo mi = findMethod(info, "get" + ai.getName(), NO_PARAMS);
        if (mi == null) {
            // Only the type of this placeholder parameter is compared by matches(); its empty name
            // and description are not used.
            mi = findMethod(info, "set" + ai.getName(),
                    new MBeanParameterInfo[] {
                        new MBeanParameterInfo("", ai.getType(), "")
                    }
            );
        }

        if (mi == null) {
            mi = findMethod(info, "is" + ai.getName(), NO_PARAMS);
        }

        if (mi == null) {
            return ai;
        }

        // The readable, writable and is flags are kept from the source; only the description
        // changes.
        return new MBeanAttributeInfo(ai.getName(), ai.getType(),
                        mi.getDescription(), ai.isReadable(),
                        ai.isWritable(), ai.isIs());
    }

    /**
     * Finds the method with the given name and parameter types.
     *
     * @param   info    source info
     * @param   name    method name
     * @param   params  method parameters
     */
    private static JavadocInfo.MethodInfo findMethod(JavadocInfo info,
                            String name, MBeanParameterInfo[] params) {
        for (JavadocInfo.MethodInfo mi : info.getMethods()) {
            if (matches(mi, name, params)) {
                return mi;
            }
        }
        return null;
    }
}
