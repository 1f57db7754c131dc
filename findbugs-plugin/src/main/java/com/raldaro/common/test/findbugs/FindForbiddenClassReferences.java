/*
 * Scans each analysed class's constant pool for class, field and method references and reports any
 * whose referenced class the loaded package configuration forbids for the referencing class. The
 * configuration is loaded once into a static field when the detector class is initialised; when it
 * is missing, each class is skipped after a single log entry. For each class FindBugs calls
 * visitClassContext, which makes BCEL call back visitJavaClass. That method resolves each
 * reference to a dotted class name, asks PackageTestConfig.isForbidden, and files a bug through
 * reportError.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigNotFoundException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.regexp.Regexp;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.ba.ClassContext;
import edu.umd.cs.findbugs.util.ClassName;
import edu.umd.cs.findbugs.visitclass.PreorderVisitor;

import java.util.Iterator;
import java.util.Map;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantInterfaceMethodref;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;

/**
 * This class determines if any class references a class that belongs to a forbidden package.
 * 
 */
public class FindForbiddenClassReferences extends PreorderVisitor implements Detector
{
    private final BugReporter mReporter;
    /**
     * Static, so it is shared by every detector instance and read only once; load() yields null
     * when the configuration file is missing.
     */
    private final static PackageTestConfig mConfig = PackageTestConfig.load();
    /**
     * Derived per instance from the static configuration and checked before any visiting, so a
     * null mConfig is never dereferenced.
     */
    private final boolean mTestDisabled = mConfig == null;
    private final static LogCategory CAT = LogCategory.getInstance(FindForbiddenClassReferences.class);

    /**
     * Constructor.
     * 
     * @param bugReporter bugReporter
     */
    public FindForbiddenClassReferences(BugReporter bugReporter)
    {
        mReporter = bugReporter;
    }

    /**
     * Empty because each bug is handed to the reporter as soon as it is found during visiting.
     */
    @Override
    public void report()
    {
    }

    @Override
    public void visitClassContext(ClassContext classContext)
    {
        if (mTestDisabled) {
            // logOnce keeps a run over many classes from repeating the missing-configuration
            // message.
            CAT.logOnce("noConfig");
        } else {
            // accept dispatches back to visitJavaClass on this visitor, which does the actual
            // scan.
            classContext.getJavaClass().accept(this);
        }
    }

    /**
     * Create the bug instance and report the error
     * 
     * @param clazz class where error was found
     * @param classRef class violating forbidden class reference
     */
    private void reportError(JavaClass clazz, String classRef)
    {
        // The bug carries the analysed class and the dotted name of the referenced class as its
        // annotations.
        BugInstance bug = new BugInstance(this, "QSFT_FORBIDDEN_CLASS_REFERENCE", HIGH_PRIORITY);
        bug.addClass(clazz);
        bug.addString(classRef);
        mReporter.reportBug(bug);
    }

    @Override
    public void visitJavaClass(JavaClass javaClass)
    {
        ConstantPool cp = javaClass.getConstantPool();
        Constant[] constants = cp.getConstantPool();
        String className = javaClass.getClassName(); // get the name of the class that is being processed
        // Walks every pool slot; unused slots such as index 0 hold neither a class constant nor a
        // member reference, so they fall through both branches.
        for (int i = 0; i < constants.length; i++) {
            Constant constant = constants[i];
            if (constant instanceof ConstantClass) {
                // This is usually a referenced class
                String type = getClassType(javaClass, i);
                // Class constants also name array types; single-dimension primitive arrays such as
                // "[I" name no class, so they are skipped before name extraction.
                if(!isPrimitiveArray(type)) {
                    String ref = getClassName(type);
                    // BCEL returns className already dotted, so it compares directly with the
                    // converted ref and with the configuration keys.
                    if (mConfig.isForbidden(className, ref)) {
                        reportError(javaClass, ref); // update the report
                    }
                }
            }
            else if (constant instanceof ConstantFieldref || constant instanceof ConstantMethodref
                     || constant instanceof ConstantInterfaceMethodref) {
                // This is usually a field or method reference
                ConstantCP cpRef = (ConstantCP) constant;
                // The owner of a field or method reference is found through its class index, which
                // points at a class constant in the same pool; a call to java/util/Map.get, for
                // example, resolves to "java.util.Map".
                String type = getClassType(javaClass, cpRef.getClassIndex());
                String ref = getClassName(type);
                if (mConfig.isForbidden(className, ref)) {
                    reportError(javaClass, ref);
                }
            }
        }
    }

    /**
     * Reads the name string of the class constant at poolIndex in internal slash-separated form,
     * e.g. "java/util/Map" or an array descriptor.
     */
    private String getClassType(JavaClass c, int poolIndex)
    {
        // 7 is the constant pool tag for a class constant
        return c.getConstantPool().getConstantString(poolIndex, (byte) 7);
    }
    
    /**
     * Matches only the eight single-dimension primitive array descriptors exactly; any other
     * string, including object arrays, returns false.
     */
    private boolean isPrimitiveArray(String type) {
        if (type.equals("[C") || type.equals("[B") || type.equals("[S") || type.equals("[J") 
            || type.equals("[D") || type.equals("[Z") || type.equals("[F") || type.equals("[I")) {
            return true;
        }
        
        return false;
    }

    private String getClassName(String type)
    {
        // Turns the internal form into a dotted name, e.g. "java/util/Map" becomes
        // "java.util.Map", the form the configured class lists are checked against.
        return ClassName.extractClassName(type).replace('/', '.');
    }

    /**
     * A simple 'struct' containing all the configuration parameters
     * 
     */
    public final static class PackageTestConfig extends FindBugsTestConfig
    {
        private final static LogCategory TESTCAT = LogCategory.getInstance(PackageTestConfig.class);
        /**
         * Keys are a String class name or a Regexp applied to the referencing class, and values
         * are the ClassList of referenced classes; isForbidden gives these allowed rules
         * precedence over the forbidden ones.
         */
        private final Map mAllowedRefs = mConfig.getMapValue("AllowedPackages");
        private final Map mForbiddenRefs = mConfig.getMapValue("ForbiddenPackages");

        public PackageTestConfig(Config config) throws InvalidValueException
        {
            super(config);
        }

        public static PackageTestConfig load()
        {
            PackageTestConfig config = null;
            try {
                // A missing configuration is caught and turned into a null result, which disables
                // the detector instead of failing class initialisation.
                config = (PackageTestConfig) getConfigManager().getWrappedConfig("findbugs-forbidden-class-references",
                                                PackageTestConfig.class);
            } catch (ConfigNotFoundException cnfe) {
                TESTCAT.ignoreException("Missing config files disables this test.", cnfe);
            }
            return config;
        }

        /**
         * validate the test properties
         * 
         * @throws InvalidValueException
         */
        @Override
        protected void validate() throws InvalidValueException
        {
            // Both maps must be keyed by a String or Regexp and hold ClassList values, which is
            // what the casts in isForbidden rely on.
            validateIsMap("AllowedPackages", new Class[] { String.class, Regexp.class }, new Class[] { ClassList.class });
            validateIsMap("ForbiddenPackages", new Class[] { String.class, Regexp.class }, new Class[] {
                ClassList.class });
            super.validate();
        }

        /**
         * 
         * @param from The class to query
         * @param classRef The class it is referencing
         * @return true if the reference is forbidden, false otherwise
         */
        protected boolean isForbidden(String from, String classRef)
        {
            // Self references are common because a class's own pool names the class, and they
            // never count.
            if (from.equals(classRef)) {
                return false; // An item is always allowed a reference to itself
            } else {
                boolean matchedPattern = false;
                boolean allowed = false;
                // check the allowed references first
                Iterator allowedIt = mAllowedRefs.keySet().iterator();
                // Every allowed key is checked with no early exit, so several matching keys
                // combine: one matching list that contains classRef is enough to allow it.
                while (allowedIt.hasNext()) {
                    Object key = allowedIt.next();
                    ClassList list = (ClassList) mAllowedRefs.get(key);
                    if ((key instanceof String) && from.equals(key)) {
                        matchedPattern = true;
                        if (list.isClassInList(classRef)) {
                            allowed = true;
                        }
                    } else if ((key instanceof Regexp) && (((Regexp) key).match(from) != null)) {
                        matchedPattern = true;
                        if (list.isClassInList(classRef)) {
                            allowed = true;
                        }
                    }
                }
                // Once any allowed key matches the referencing class, the forbidden map is not
                // consulted. For example, with a Regexp key matching "a.b.Foo" whose list holds
                // "x.Y", a reference from a.b.Foo to x.Y returns false and a reference to z.W
                // returns true.
                if (matchedPattern) {
                    return !allowed;
                }

                // check the forbidden references
                matchedPattern = false;
                boolean forbidden = false;
                Iterator forbiddenIt = mForbiddenRefs.keySet().iterator();
                while (forbiddenIt.hasNext()) {
                    Object key = forbiddenIt.next();
                    ClassList list = (ClassList) mForbiddenRefs.get(key);
                    if ((key instanceof String) && from.equals(key)) {
                        matchedPattern = true;
                        if (list.isClassInList(classRef)) {
                            forbidden = true;
                        }
                    } else if ((key instanceof Regexp) && (((Regexp) key).match(from) != null)) {
                        matchedPattern = true;
                        if (list.isClassInList(classRef)) {
                            forbidden = true;
                        }
                    }
                }
                if (matchedPattern) {
                    return forbidden;
                }
                // A class that matches no key in either map may reference anything.
                return false; // not matched
            }
        }
    }
}
