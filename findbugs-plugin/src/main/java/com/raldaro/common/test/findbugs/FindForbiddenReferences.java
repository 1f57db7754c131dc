/*
 * Scans the bytecode of each method for method calls and field reads and reports those that the
 * configuration forbids for the calling class and method. TestConfig turns the "ForbiddenMethods"
 * and "ForbiddenFields" maps into MethodReference and FieldReference arrays, each pairing a target
 * member with caller lists. It also exposes optional method links that restrict which callers may
 * invoke given methods. The constructor caches these once per instance; sawOpcode then checks each
 * invoke or field-read instruction, first against the explicit references and, for calls only,
 * against the links. Without a configuration the detector logs once and ignores every opcode.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigNotFoundException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.Assertions;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.BytecodeScanningDetector;
import edu.umd.cs.findbugs.StatelessDetector;
import edu.umd.cs.findbugs.ba.Hierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.bcel.Const;

/**
 * This class reports references to forbidden methods and fields
 * 
 */
public class FindForbiddenReferences extends BytecodeScanningDetector implements StatelessDetector
{
    private static final LogCategory CAT = LogCategory.getInstance(FindForbiddenReferences.class);
    private final BugReporter mReporter;
    /**
     * Loaded per detector instance; null when the configuration file is missing.
     */
    private final TestConfig mConfig = TestConfig.load();
    /**
     * Guards sawOpcode, because the cached arrays and link map stay null when there is no
     * configuration.
     */
    private final boolean mTestDisabled = mConfig == null;
    private MethodReference[] mForbiddenMethods;
    private FieldReference[] mForbiddenFields;
    /**
     * Keys list guarded methods and values list the callers allowed to invoke them.
     */
    private Map<MethodList,MethodList> mForbiddenMethodLinks;
    
    public FindForbiddenReferences(BugReporter bugReporter)
    {
        mReporter = bugReporter;
        if(mConfig != null) {
            // Built once here so sawOpcode does not re-read the configuration for every
            // instruction.
            mForbiddenMethods = mConfig.getForbiddenMethods();
            mForbiddenFields = mConfig.getForbiddenFields();
            mForbiddenMethodLinks = mConfig.getForbiddenMethodLinks();
        }
        else {
            CAT.logOnce("noConfig");
        }
    }

    /**
     * The visit method to override
     * 
     * @param seen The opcode
     */
    @Override
    public void sawOpcode(int seen)
    {
        if(mTestDisabled) {
            return;
        }
        // The caller is the method currently being scanned, taken in dotted class form so it
        // compares with the configured class and method lists.
        String caller = getDottedClassName();
        String callerMethod = getMethodName();
        String callerMethodSig = getMethodSig();
        // Only the four invoke opcodes and the two field reads are checked; other instructions
        // pass through.
        if (isMethodInvocation(seen) || isFieldReference(seen)) {
            // The owner is the class named at the call site, which is why the references also
            // match subtypes of a configured class.
            String calledClass = getDottedClassConstantOperand();
            String calledMember = getNameConstantOperand();
            String calledMemberSig = getSigConstantOperand();
            if (isMethodInvocation(seen)) {
                if (isForbiddenMethod(caller, callerMethod, callerMethodSig, calledClass, calledMember, calledMemberSig)) {
                    BugInstance bug = new BugInstance(this, "QSFT_FORBIDDEN_REFERENCE", HIGH_PRIORITY);
                    // The report names the calling class and method, the called method and the
                    // source line of the call.
                    bug.addClassAndMethod(this);
                    bug.addMethod(calledClass, calledMember, calledMemberSig, false);
                    bug.addSourceLine(this);
                    mReporter.reportBug(bug);
                }
            } else if (isForbiddenField(caller, callerMethod, callerMethodSig, calledClass, calledMember)) {
                BugInstance bug = new BugInstance(this, "QSFT_FORBIDDEN_REFERENCE", HIGH_PRIORITY);
                // Field reports name the reading method and the field; no source line is added.
                bug.addClassAndMethod(this);
                bug.addField(calledClass, calledMember, calledMemberSig, false);
                mReporter.reportBug(bug);
            }
        }
    }

    private boolean isForbiddenMethod(String caller, String callerMethodName, String callerMethodSig, String className, String method, String methodSig)
    {
        // The first explicit reference that matches the call decides on its own. When several
        // entries match, the one earlier in the map's key order wins, and links are never
        // consulted.
        for (int f = 0; f < mForbiddenMethods.length; f++) {
            if (mForbiddenMethods[f].equals(className, method, methodSig)) {
                return mForbiddenMethods[f].isForbidden(caller, callerMethodName, callerMethodSig);
            }
        }
        // should we not find a match, check for a link match; if the called method matches a link,
        // the caller must be in the allowed side of the link.
        for(Map.Entry<MethodList,MethodList> e:mForbiddenMethodLinks.entrySet()) {
            // is it forbidden?
            if(e.getKey().isMethodInList(className, method, methodSig)) {
                // A link forbids the call unless the caller appears in its allowed list. For
                // example, with a key listing Db.exec and a value listing Dao.run, a call from
                // Dao.run passes but one from Ui.show is reported; any matching link that misses
                // the caller is enough.
                if(!e.getValue().isMethodInList(caller, callerMethodName, callerMethodSig)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    private boolean isForbiddenField(String caller, String callerMethodName, String callerMethodSig, String className, String field)
    {
        // Uses the same scheme as isForbiddenMethod, without signatures or links: the first field
        // entry matching owner and name decides.
        for (int f = 0; f < mForbiddenFields.length; f++) {
            if (mForbiddenFields[f].equals(className, field)) {
                return mForbiddenFields[f].isForbidden(caller, callerMethodName, callerMethodSig);
            }
        }
        return false;
    }

    private static boolean isMethodInvocation(int seen)
    {
        // Covers virtual, interface, static and special invokes; no other invoke form is checked.
        return seen == Const.INVOKEVIRTUAL || seen == Const.INVOKEINTERFACE || seen == Const.INVOKESTATIC || seen == Const.INVOKESPECIAL;
    }

    private static boolean isFieldReference(int seen)
    {
        // Only reads count; PUTFIELD and PUTSTATIC are not checked.
        return (seen == Const.GETFIELD) || (seen == Const.GETSTATIC);
    }

    /**
     * nested find_bugs configuration element
     * 
     */
    public final static class TestConfig extends FindBugsTestConfig
    {
        private final static LogCategory TESTCAT = LogCategory.getInstance(TestConfig.class);

        public static TestConfig load()
        {
            TestConfig config = null;
            try {
                config = (TestConfig) getConfigManager().getWrappedConfig("findbugs-forbidden-references",
                                                TestConfig.class);
            } catch (ConfigNotFoundException cnfe) {
                TESTCAT.ignoreException("Missing config files disables this test.", cnfe);
            }
            return config;
        }

        /**
         * default constructor
         * 
         * @param config the config
         * @throws InvalidValueException if the configuration is invalid
         */
        public TestConfig(Config config) throws InvalidValueException
        {
            super(config);
            // Validating on construction makes a malformed map fail while loading rather than
            // during scanning.
            validate();
        }

        @Override
        protected void validate() throws InvalidValueException
        {
            // Keys must be Strings because the getters split them on "!", and values must be a
            // ClassList or MethodList, which the casts in the getters rely on.
            validateIsMap("ForbiddenMethods", new Class[]{String.class}, new Class[]{ClassList.class, MethodList.class});
            validateIsMap("ForbiddenFields", new Class[]{String.class}, new Class[]{ClassList.class, MethodList.class});
            // The links map is optional, so it is validated only when present.
            if(mConfig.containsName("ForbiddenMethodLinks")) {
                validateIsMap("ForbiddenMethodLinks", MethodList.class, MethodList.class);
            }
            super.validate();
        }

        /**
         * Convert the list of forbidden methods to an array
         * 
         * @return the forbidden methods
         */
        private MethodReference[] getForbiddenMethods()
        {
            ArrayList<MethodReference> refList = new ArrayList<MethodReference>();
            Map refs = mConfig.getMapValue("ForbiddenMethods");
            Iterator it = refs.keySet().iterator();
            while (it.hasNext()) {
                String refStr = (String) it.next();
                Object includeFilter = refs.get(refStr);
                ClassList classListCfg = null;
                MethodList methodListCfg = null;
                // Each value is either a ClassList or a MethodList; the other list stays null and
                // is passed as null to Reference.
                if (includeFilter instanceof ClassList) {
                    classListCfg = (ClassList) includeFilter;
                } else {
                    methodListCfg = (MethodList) includeFilter;
                }
                // Keys have the form class!member or class!member!signature, e.g.
                // "java.lang.System!exit!(I)V". A key without "!" has no second part and throws
                // ArrayIndexOutOfBoundsException.
                String[] refParts = refStr.split("!");
                String className = refParts[0];
                String memberName = refParts[1];
                String sig = null;
                // Without a third part the signature stays null, which MethodReference.equals
                // treats as matching every overload.
                if (refParts.length >= 3) {
                    sig = refParts[2];
                }
                MethodReference mref = new MethodReference(className, memberName, sig, classListCfg, methodListCfg);
                refList.add(mref);
            }
            return refList.toArray(new MethodReference[refList.size()]);
        }

        /**
         * Convert the list of forbidden fields to an array
         * 
         * @return the forbidden fields
         */
        private FieldReference[] getForbiddenFields()
        {
            ArrayList<FieldReference> refList = new ArrayList<FieldReference>();
            Map refs = mConfig.getMapValue("ForbiddenFields");
            Iterator it = refs.keySet().iterator();
            while (it.hasNext()) {
                String refStr = (String) it.next();
                Object includeFilter = refs.get(refStr);
                ClassList classListCfg = null;
                MethodList methodListCfg = null;
                if (includeFilter instanceof ClassList) {
                    classListCfg = (ClassList) includeFilter;
                } else {
                    methodListCfg = (MethodList) includeFilter;
                }
                // Field keys use class!member; any further part is ignored.
                String[] refParts = refStr.split("!");
                String className = refParts[0];
                String memberName = refParts[1];
                FieldReference mref = new FieldReference(className, memberName, classListCfg, methodListCfg);
                refList.add(mref);
            }
            return refList.toArray(new FieldReference[refList.size()]);
        }
        
        private Map<MethodList,MethodList> getForbiddenMethodLinks()
        {
            if(!mConfig.containsName("ForbiddenMethodLinks")) {
                // An absent links element yields an empty map, so isForbiddenMethod can iterate
                // without a null check.
                return Collections.emptyMap();
            }
            // Unchecked cast; validate has required MethodList keys and values whenever this
            // element exists.
            return (Map<MethodList,MethodList>)mConfig.getMapValue("ForbiddenMethodLinks");
        }
    }

    /**
     * Shared caller filter for method and field references: a reference only applies to callers
     * that pass both wrapped lists.
     */
    private static abstract class Reference
    {
        private final ClassList mIncludedClasses;
        private final MethodList mIncludedMethods;

        protected Reference(ClassList classList, MethodList methodList)
        {
            // The configured list is wrapped in a new list with the other constructor arguments
            // fixed; classList or methodList may be null here, because the getters pass only one
            // of them.
            mIncludedClasses = new ClassList(true, null, classList, null);
            mIncludedMethods = new MethodList(true, null, methodList, null);
        }

        /**
         * The reference is forbidden if the caller is in the included class list and included
         * method list
         * 
         * @param className class name
         * @param methodName method name
         * @param signature signature
         * @return <tt>true</tt> iff the caller is included in the classes the reference is defined in
         * and is in the included methods
         */
        public final boolean isForbidden(final String className, final String methodName,
                        final String signature)
        {
            // Both tests take the caller's class name, and the method list also gets the calling
            // method's name and signature.
            return mIncludedClasses.isClassInList(className)
                            && mIncludedMethods.isMethodInList(className, methodName, signature);
        }

    }

    /**
     * Value class to help manage the rules associated with each reference
     * 
     */
    private final static class MethodReference extends Reference
    {
        private final String mClassName;
        private final String mMemberName;
        private final String mSignature;

        private MethodReference(String className, String memberName, String signature, ClassList classList,
                        MethodList methodList)
        {
            super(classList, methodList);
            assert className != null;
            assert Assertions.notEmptyOrNull(memberName);
            mClassName = className;
            mMemberName = memberName;
            mSignature = signature;
        }

        /**
         * An overload of equals, not an override of Object.equals. The member name must match
         * exactly, and a null or empty configured signature accepts any signature.
         */
        public boolean equals(String className, String memberName, String signature)
        {
            boolean result = false;
            if (mMemberName.equals(memberName)) {
                if ((mSignature == null) || (mSignature.length() == 0) || mSignature.equals(signature)) {
                    try {
                        // Matches the configured class or any subtype of it, so
                        // "java.util.List!add" also catches a call made on java.util.ArrayList.
                        result = Hierarchy.isSubtype(className, mClassName);
                    } catch (ClassNotFoundException cnfe) {
                        // If the hierarchy cannot be loaded, the error goes to stderr and only an
                        // exact class-name match counts.
                        System.err.println("Could not instantiate class" + cnfe.getMessage());
                        result = mClassName.equals(className);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Field value class
     * 
     */
    private final static class FieldReference extends Reference
    {
        private final String mClassName;
        private final String mMemberName;

        public FieldReference(String className, String memberName, ClassList classList, MethodList methodList)
        {
            super(classList, methodList);
            assert className != null;
            assert Assertions.notEmptyOrNull(memberName);
            mClassName = className;
            mMemberName = memberName;
        }

        /**
         * Matches like MethodReference.equals but without a signature check: the field name must
         * match exactly, and the owner must be the configured class or a subtype of it, falling
         * back to exact name equality if the hierarchy cannot be loaded.
         */
        public boolean equals(String className, String memberName)
        {
            boolean result = false;
            if (mMemberName.equals(memberName)) {
                try {
                    result = Hierarchy.isSubtype(className, mClassName);
                } catch (ClassNotFoundException cnfe) {
                    System.err.println("Could not instantiate class" + cnfe.getMessage());
                    result = mClassName.equals(className);
                }
            }
            return result;
        }
    }
}
