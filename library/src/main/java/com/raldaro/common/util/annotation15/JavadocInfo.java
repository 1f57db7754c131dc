package com.raldaro.common.util.annotation15;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The javadoc of one class: its description and its documented methods with their parameters.
 * The MBean interface doclet stores it as a properties file beside the class (see
 * {@link #getStorageFileName(String)}), and {@link MBeanInfoUtil} reads it back to describe
 * MBeans. The file holds "description", then "method.N.name", "method.N.description" and
 * "method.N.param.M.name", ".description" and ".type", numbered from 0.
 */
public final class JavadocInfo {
    private static final String STORAGE_FILE_SUFFIX = ".javadoc";
    private static final String DESCRIPTION_KEY = "description";
    private static final String METHOD_PREFIX = "method.";
    private static final String PARAM_PREFIX = ".param.";
    private static final String NAME_SUFFIX = ".name";
    private static final String DESCRIPTION_SUFFIX = ".description";
    private static final String TYPE_SUFFIX = ".type";

    private String mDescription;
    private final List<MethodInfo> mMethods = new ArrayList<MethodInfo>();

    public JavadocInfo(String classText) {
        mDescription = classText;
    }

    public JavadocInfo(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        mDescription = p.getProperty(DESCRIPTION_KEY, "");
        for (int i = 0; p.getProperty(METHOD_PREFIX + i + NAME_SUFFIX) != null; i++) {
            String method = METHOD_PREFIX + i;
            List<ParamInfo> params = new ArrayList<ParamInfo>();
            for (int j = 0; p.getProperty(method + PARAM_PREFIX + j + NAME_SUFFIX) != null; j++) {
                String param = method + PARAM_PREFIX + j;
                params.add(new ParamInfo(p.getProperty(param + NAME_SUFFIX),
                    p.getProperty(param + DESCRIPTION_SUFFIX, ""),
                    p.getProperty(param + TYPE_SUFFIX, "")));
            }
            mMethods.add(new MethodInfo(p.getProperty(method + NAME_SUFFIX),
                p.getProperty(method + DESCRIPTION_SUFFIX, ""), params));
        }
    }

    /**
     * Returns the resource path of the javadoc file of a class, e.g. "com/x/Outer$Inner.javadoc"
     * for "com.x.Outer$Inner".
     */
    public static String getStorageFileName(String binaryClassName) {
        return binaryClassName.replace('.', '/') + STORAGE_FILE_SUFFIX;
    }

    /**
     * Adds to into the methods of from that it lacks (same name and parameter types), and from's
     * description when into has none.
     */
    public static void merge(JavadocInfo into, JavadocInfo from) {
        if (into.mDescription == null || into.mDescription.trim().length() == 0) {
            into.mDescription = from.mDescription;
        }
        for (MethodInfo mi : from.mMethods) {
            if (!into.hasMethod(mi)) {
                into.mMethods.add(mi);
            }
        }
    }

    private boolean hasMethod(MethodInfo other) {
        for (MethodInfo mi : mMethods) {
            if (mi.getName().equals(other.getName()) && mi.getParameters().size() == other.getParameters().size()) {
                boolean same = true;
                for (int i = 0; i < mi.getParameters().size(); i++) {
                    same &= mi.getParameters().get(i).getType().equals(other.getParameters().get(i).getType());
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addMethod(MethodInfo method) {
        mMethods.add(method);
    }

    public void store(OutputStream out, String comment) throws IOException {
        Properties p = new Properties();
        p.setProperty(DESCRIPTION_KEY, mDescription);
        for (int i = 0; i < mMethods.size(); i++) {
            MethodInfo mi = mMethods.get(i);
            String method = METHOD_PREFIX + i;
            p.setProperty(method + NAME_SUFFIX, mi.getName());
            p.setProperty(method + DESCRIPTION_SUFFIX, mi.getDescription());
            for (int j = 0; j < mi.getParameters().size(); j++) {
                ParamInfo pi = mi.getParameters().get(j);
                String param = method + PARAM_PREFIX + j;
                p.setProperty(param + NAME_SUFFIX, pi.getName());
                p.setProperty(param + DESCRIPTION_SUFFIX, pi.getDescription());
                p.setProperty(param + TYPE_SUFFIX, pi.getType());
            }
        }
        p.store(out, comment);
    }

    public String getDescription() {
        return mDescription;
    }

    public List<MethodInfo> getMethods() {
        return mMethods;
    }

    /**
     * A documented method: its name, its text and its parameters in declaration order.
     */
    public static final class MethodInfo {
        private final String mName;
        private final String mDescription;
        private final List<ParamInfo> mParameters;

        public MethodInfo(String name, String text, List<ParamInfo> parameters) {
            mName = name;
            mDescription = text;
            mParameters = parameters;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public List<ParamInfo> getParameters() {
            return mParameters;
        }
    }

    /**
     * A method parameter: its name, its description and its type as Class.getName() gives it
     * (e.g. "int", "[I", "[Ljava.lang.String;").
     */
    public static final class ParamInfo {
        private final String mName;
        private final String mDescription;
        private final String mType;

        public ParamInfo(String name, String desc, String type) {
            mName = name;
            mDescription = desc;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getType() {
            return mType;
        }
    }
}
