package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigNotFoundException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.FieldAnnotation;
import edu.umd.cs.findbugs.ba.ClassContext;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;

/**
 * A findbugs plug-in that enforces the hashCode/equals/compareTo contract
 * for the configured 'findbugs-hash-equals' classes.
 */
public class FindHashEqualsBugs implements Detector

{
    //Signature for hashCode method:
    private static final String HASH_SIG = "()I";
    
    //Signature for equals method:
    private static final String EQUALS_SIG = "(Ljava/lang/Object;)Z";
    
    //Signature for comparable method:
    private static final String COMPARE_SIG = "(Ljava/lang/Object;)I";

    //Indicates a synthetic field name (we skip these):
    private static final char SYNTHETIC_FIELD_NAME_CHAR = '$';
 
    //Our reporter:
    private final BugReporter mReporter;
    
    //Load config (null when the config file is missing, which disables this detector)
    private final TestConfig mConfig = TestConfig.load();

    //Classes which should be tested:
    private final ClassList mEnumeratedClasses = mConfig == null ? null : mConfig.getEnumeratedClasses();
    
    //A list of allowed method calls within within our hashCode method:
    private final MethodList mCallsAllowedInHashCodeMethods = mConfig == null ? null : mConfig.getCallsAllowedInHashCodeMethods();

    //A list of allowed method calls within within our equals method:
    private final MethodList mCallsAllowedInEqualsMethods = mConfig == null ? null : mConfig.getCallsAllowedInEqualsMethods();

    //A list of allowed method calls within our compareTo method:
    private final MethodList mCallsAllowedInCompareToMethods = mConfig == null ? null : mConfig.getCallsAllowedInCompareToMethods();
    
    //Classes which have overriden hashCode/equals, whose invalid use should be considered an error: 
    private final ClassList mStrictCheckClasses = mConfig == null ? null : mConfig.getStrictCheckClasses();

    //Methods whose field assignments are ignored when finding fields that cannot be set:
    private final MethodList mIgnoredAccessorMethods = mConfig == null ? null : mConfig.getIgnoredAccessorMethods();
            
    //The current class context:
    private ClassContext mCurClass;
    
    //Method to report a bug
    private void reportBug( String bugPattern, MethodGen mg, InstructionHandle ih, Set<FieldAnnotation> fields )
    {
        String srcFileName = mCurClass.getJavaClass().getSourceFileName();
        BugInstance bug = new BugInstance(this, 
                "QSFT_HASH_EQUALS", 1);
        bug.addString(bugPattern);
        bug.addClass(mCurClass.getJavaClass());
        // Method and source line are attached only when both are given; class-level findings pass
        // null for both.
        if (mg != null && ih != null) {
            bug.addMethod(mg, srcFileName);
            bug.addSourceLine(mCurClass, mg, srcFileName, ih);    
        }
        if (fields != null) {
            for (FieldAnnotation fa : fields) {
                bug.addField(fa);
            }
        }
        mReporter.reportBug(bug);
    }

    //Method to report a bug
    private void reportBug( String bugPattern )
    {
        reportBug(bugPattern, null, null, null);
    }

    private JavaClass getBcelJavaClass()
    {
        return mCurClass.getJavaClass();
    }

    //Constructor:
    public FindHashEqualsBugs( BugReporter bugReporter )
    {
        // The field initializers have already loaded TestConfig and read every list before this
        // line runs.
        mReporter = bugReporter;
    }

    /**
     * Required by <code>Detector</code> interface:
     */
    public void visitClassContext( ClassContext ctx )
    {
        try {
            mCurClass = ctx;
            // Only classes listed in EnumeratedClasses are checked; all others pass through
            // without any report.
            if (mConfig != null && mEnumeratedClasses.isClassInList(ctx.getJavaClass().getClassName())) {
                testHashEqualsComparableInSynch();
                testNoMutableComparable();
                testNoMutableOverrides();
                testOverridesMatch();
            }
        } catch( Exception ex ) {
            // A failure on one class is reported as an internal error rather than thrown, so later
            // classes are still visited.
            BugReportUtils.reportInternalError(this, mReporter, ex, ctx.getJavaClass()); 
        } finally {
            // Cleared in every case so that no report can name a class from an earlier visit.
            mCurClass = null;
        }
    }

    /**
     * Required by <code>Detector</code> interface:
     */
    public void report()
    {
    }

    /**
     * Tests that hashCode and equals override in synch:
     */
    private void testOverridesMatch()
        throws Exception
    {
        JavaClass c = getBcelJavaClass();
        boolean hasHashCode = hasPublicMethod(c, "hashCode", HASH_SIG);
        boolean hasEquals = hasPublicMethod(c, "equals", EQUALS_SIG);
        if (hasHashCode && !hasEquals) {
            reportBug("hashCode without equals");
        } else if (hasEquals && !hasHashCode)  {
            reportBug("equals without hashCode");
        }
    }

    /**
     * Tests that equals and hashCode are not overriden by mutable classes.
     */
    private void testNoMutableOverrides()
        throws Exception
    {
        JavaClass c = getBcelJavaClass();
        boolean hasHashCode = hasPublicMethod(c, "hashCode", HASH_SIG);
        boolean hasEquals = hasPublicMethod(c, "equals", EQUALS_SIG);
        // Nothing to check when neither method is declared here, so the allowed-call checks below
        // are skipped too.
        if (!hasHashCode && !hasEquals) {
            return;
        }
        
        // Strict classes are reported outright when mutable. Other classes are reported only if
        // the methods read a settable field.
        if (isMutableClass(c)) {
            // Mutable class
            if (!mStrictCheckClasses.isClassInList(c.getClassName())) {
                // Just ensure that there isn't a direct reference to mutable fields within hashCode and/or equals:
                Set<FieldAnnotation> accessedFields = new HashSet<FieldAnnotation>();
                // Find all fields accessed, but exclude any which cannot be set outside constructors/initializers:
                accessedFields.addAll(getFieldsUsedInMethod(c, "hashCode", HASH_SIG));
                accessedFields.addAll(getFieldsUsedInMethod(c, "equals", EQUALS_SIG));
                // What remains are fields that something other than a constructor or initializer
                // can write. Fields of other classes are never in the unsettable set, so reading
                // them is always reported.
                accessedFields.removeAll(getUnsettableFields(c));
                if (!accessedFields.isEmpty()) {
                    reportBug("equals/hashCode uses mutable fields", null ,null, accessedFields);
                }
            } else {
                // Mutable class with mutable fields should not override equals or hash.
                reportBug("Mutable class with equals/hashCode");
            }
        }
        //Finally, validate uses:
        checkAllowedCalls(c, "hashCode", HASH_SIG, mCallsAllowedInHashCodeMethods);
        // The call checks run whether or not the class is mutable.
        checkAllowedCalls(c, "equals", EQUALS_SIG, mCallsAllowedInEqualsMethods);
    }
    
    /**
     * Tests that Comparable is not implemented by mutable classes.
     */
    private void testNoMutableComparable()
        throws Exception
    {
        JavaClass c = getBcelJavaClass();
        if (!isComparableClass(c)) {
            return;
        }
        // A generic compareTo taking this class's own type holds the real body; the Object form is then only a bridge.
        String ownCompareSig = "(L" + c.getClassName().replace('.', '/') + ";)I";

        if (isMutableClass(c)) {
            // Mutable class
            if (!mStrictCheckClasses.isClassInList(c.getClassName())) {
                // Just ensure that there isn't a direct reference to mutable fields within compareTo:
                Set<FieldAnnotation> accessedFields = new HashSet<FieldAnnotation>();
                // Find all fields accessed, but exclude any which cannot be set outside constructors/initializers:
                accessedFields.addAll(getFieldsUsedInMethod(c, "compareTo", COMPARE_SIG));
                accessedFields.addAll(getFieldsUsedInMethod(c, "compareTo", ownCompareSig));
                // Same filtering as for equals/hashCode: only fields that stay settable after
                // construction are reported.
                accessedFields.removeAll(getUnsettableFields(c));
                if (!accessedFields.isEmpty()) {
                    reportBug("compareTo uses mutable fields", null ,null, accessedFields);
                }
            } else {
                // Mutable class with mutable fields should not implement Comparable.
                reportBug("Mutable class implements Comparable");
            }
        }
        //Finally, validate uses:
        checkAllowedCalls(c, "compareTo", COMPARE_SIG, mCallsAllowedInCompareToMethods);
        checkAllowedCalls(c, "compareTo", ownCompareSig, mCallsAllowedInCompareToMethods);
    }
    
    
    /**
     * Tests that a Comparable class overrides compareTo in synch with equals/hashCode.
     */
    
    private void testHashEqualsComparableInSynch()
        throws Exception
    {
        JavaClass c = getBcelJavaClass();
        if (isComparableClass(c)) {
            boolean hasHashCode = hasPublicMethod(c, "hashCode", HASH_SIG);
            boolean hasEquals = hasPublicMethod(c, "equals", EQUALS_SIG);
            boolean hasCompare = hasPublicMethod(c, "compareTo", COMPARE_SIG);
            // Reports when the presence of compareTo differs from the presence of equals or
            // hashCode. For example, equals and hashCode without compareTo is reported, and so is
            // compareTo alone. Only methods declared in this class count.
            if (hasCompare != (hasEquals || hasHashCode)) {
                reportBug("Comparable override out of synch with equals/hashCode");              
            }
        }
    }

    /**
     * Returns JavaClass object for class of given name.
     */
    private static JavaClass getBcelClassByName( String fullClassName )
    {
        try {
            return Repository.lookupClass(fullClassName);
        } catch( ClassNotFoundException ex ) {
            // Callers take null to mean the type adds nothing, so a missing class is neither
            // mutable nor Comparable.
            return null;
        }
    }
    
    /**
     * Returns true, if specified class is mutable.
     */
    private static boolean isMutableClass( JavaClass c )
    {
        // Interfaces have no instance fields, so they are never mutable.
        if (c.isInterface()) {
            return false;
        }
        
        //Start by testing superclass:
        if (!c.getClassName().equals("java.lang.Object")) {
            // A mutable superclass makes this class mutable. A superclass that cannot be loaded
            // counts as immutable. Recursion ends at java.lang.Object.
            JavaClass superClass = getBcelClassByName(c.getSuperclassName());
            if (superClass != null && isMutableClass(superClass)) {
                return(true);
            }
        }
        // Look for mutable fields:
        Field[] fields = c.getFields();
        for (int i = 0; i < fields.length; i++) {
            // A single non-final, non-transient, non-static field makes the class mutable, private
            // or not. Names containing '$' are taken as synthetic and skipped.
            if (fields[i].getName().indexOf(SYNTHETIC_FIELD_NAME_CHAR) == -1 && 
                    !fields[i].isFinal() && 
                    !fields[i].isTransient() &&
                    !fields[i].isStatic()) {
                return(true);
            }
        }
        return(false);
    }
    
    /**
     * Returns true, if specified class implements Comparable.
     */
    private static boolean isComparableClass( JavaClass c )
    {
        //Start by testing superclass:
        if (!c.getClassName().equals("java.lang.Object")) {
            JavaClass superClass = getBcelClassByName(c.getSuperclassName());
            // Comparable may come from a superclass or from any superinterface, searched
            // recursively. Types that cannot be loaded are ignored.
            if (superClass != null && isComparableClass(superClass)) {
                return(true);
            }
        }
        // Look through implemented interfaces:
        String[] ifaces = c.getInterfaceNames();
        for (int i = 0; i < ifaces.length; i++) {
            if (ifaces[i].equals("java.lang.Comparable")) {
                return(true);
            }
            JavaClass iface = getBcelClassByName(ifaces[i]);
            if (iface != null && isComparableClass(iface)) {
                return(true);
            }            
        }
        return(false);
    }
    
    /**
     * Returns true if specified class has specified public, non-abstract, non-static method
     * defined in this class.
     */
    private static boolean hasPublicMethod( JavaClass c, String methodName, String methodSig )
    {
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName) && 
                    methods[i].getSignature().equals(methodSig) && 
                    methods[i].isPublic() && 
                    !methods[i].isAbstract() && 
                    !methods[i].isStatic()) {
                return(true);
            }
        }
        return(false);
    }
    
    /**
     * Returns <code>FieldAnnotation</code> object which describes field accessed by given instruction.
     */
    private static FieldAnnotation getFieldAnnotation( FieldInstruction instr, ConstantPoolGen pg )
    {
        // Only the static opcodes mark the field static; GETFIELD and PUTFIELD give an instance
        // field.
        boolean isStatic = (instr instanceof GETSTATIC) || (instr instanceof PUTSTATIC); 
        return(new FieldAnnotation(FindBugsBcelUtils.getRefClassName(instr, pg), instr.getFieldName(pg), instr.getFieldType(pg).getSignature(), isStatic));
    }
    
    /**
     * Returns <code>FieldAnnotation</code> object which describes specified field.
     */
    private static FieldAnnotation getFieldAnnotation( Field fld, JavaClass clazz )
    {
        return(new FieldAnnotation(clazz.getClassName(), fld.getName(), fld.getSignature(), fld.isStatic()));
    }
    
    
    /**
     * Returns set of <code>FieldAnnotation</code> objects describing fields accessed by specified method.
     */
    private static Set<FieldAnnotation> getFieldsUsedInMethod( JavaClass clazz, String methodName, String methodSig )
    {
        Set<FieldAnnotation> res = new HashSet<FieldAnnotation>();
        ConstantPoolGen pg = new ConstantPoolGen(clazz.getConstantPool());
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Matching is on name and exact descriptor. An overload such as equals taking a
            // narrower type has a different signature and is not inspected.
            if (methodName.equals(m.getName()) && methodSig.equals(m.getSignature())) {
                MethodGen mg = new MethodGen(m, clazz.getClassName(), pg);                
                InstructionList il = mg.getInstructionList();
                // Abstract and native methods have no instruction list.
                if (il == null) {
                    continue;
                }
                for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
                    if (ih.getInstruction() instanceof FieldInstruction) {
                        // Reads and writes are both collected, including static fields and fields
                        // of other classes.
                        res.add(getFieldAnnotation((FieldInstruction) ih.getInstruction(), pg));
                    }
                }
            }
        }
        return(res);
    }
    
    /**
     * Finds fields in specified class which cannot be assigned outside of constructor/initializer,
     * and returns a set of <code>FieldAnnotation</code> describing these fields.
     */
    private Set<FieldAnnotation> getUnsettableFields( JavaClass clazz )
    {
        Set<FieldAnnotation> res = new HashSet<FieldAnnotation>();
        ConstantPoolGen pg = new ConstantPoolGen(clazz.getConstantPool());
        //Start with fields defined in this class:
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Candidates are final or private fields. A non-private, non-final field is never
            // unsettable, since code outside this class could write it.
            if (field.isFinal() || field.isPrivate()) {
                res.add(getFieldAnnotation(field, clazz));
            }
        }
        //Now, find all methods that are not constructor/initializer and eliminate puts:
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Writes in constructors and static initializers do not make a field settable.
            if ("<init>".equals(m.getName()) || "<clinit>".equals(m.getName())) {
                continue;
            }
            MethodGen mg = new MethodGen(m, clazz.getClassName(), pg);
            // Writes inside the configured accessor methods are also ignored, so their fields can
            // remain unsettable.
            if (mIgnoredAccessorMethods.isMethodInList(clazz.getClassName(), mg.getName(), mg.getSignature())) {
                continue;
            }
            InstructionList il = mg.getInstructionList();
            if (il == null) {
                continue;
            }
            for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
                if (ih.getInstruction() instanceof PUTFIELD || ih.getInstruction() instanceof PUTSTATIC) {
                    FieldInstruction fldInstr = (FieldInstruction) ih.getInstruction();
                    // Removal only matches when the class name, field name and signature equal
                    // those of a candidate. A write to another class's field therefore changes
                    // nothing.
                    res.remove(getFieldAnnotation(fldInstr, pg));
                }
            }
        }
        return(res);
    }

    /**
     * Determines whether a particular <code>callingClassName</code>, <code>callingMethodName</code>,
     * <code>callingMethodSig</code> can invoke <code>refClassName</code>, <code>refMethodName</code>,
     * <code>refMethodSig</code> according to the set of allowed calls we use.
     */
    private static boolean isAllowedCall( String callingClassName, String callingMethodName, String callingMethodSig, String refClassName, String refMethodName, String refMethodSig, Map allowedCalls, MethodList globalAllowedCalls )
    {
        // Calls into the calling class itself are always allowed, before any list is consulted.
        if (refClassName.equals(callingClassName)) {
            return(true);
        }
        // The global list is checked first, so a method it allows can never be refused by an
        // exclusion entry.
        if (globalAllowedCalls.isMethodInList(refClassName, refMethodName, refMethodSig)) {
            return(true);
        }
        for (Iterator it = allowedCalls.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            MethodList  selector = (MethodList) entry.getKey();            
            MethodList allowedMethodList = (MethodList) entry.getValue();
        
            // The first selector that matches the calling method decides alone. Its list is final,
            // and later entries are never consulted.
            if (selector.isMethodInList(callingClassName, callingMethodName, callingMethodSig)) {
                return(allowedMethodList.isMethodInList(refClassName, refMethodName, refMethodSig));
            }
        }
        return(false);
    }

    /**
     * Reports method calls and references to fields of other classes which are not covered by the allowed call spec.
     */
    private void checkAllowedCalls(JavaClass clazz, String methodName, String methodSig, MethodList allowedCalls)
    {
        Map exclusionMap = mConfig.getExclusionMap();
        ConstantPoolGen pg = new ConstantPoolGen(clazz.getConstantPool());
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (methodName.equals(m.getName()) && methodSig.equals(m.getSignature())) {
                MethodGen mg = new MethodGen(m, clazz.getClassName(), pg);
                InstructionList il = mg.getInstructionList();
                if (il == null) {
                    continue;
                }
                for (InstructionHandle ih = il.getStart(); ih != null; ih = ih.getNext()) {
                    if (ih.getInstruction() instanceof InvokeInstruction) {
                        // Object method or static method
                        InvokeInstruction inv = (InvokeInstruction) ih.getInstruction();                    
                        // The exclusion map is keyed by the method under test (hashCode, equals or
                        // compareTo), not by the method actually invoked.
                        if (!isAllowedCall(clazz.getClassName(), methodName, methodSig, FindBugsBcelUtils.getRefClassName(inv, pg), inv.getMethodName(pg), inv.getSignature(pg), exclusionMap, allowedCalls)) {
                            reportBug("Method call not allowed: " + FindBugsBcelUtils.getRefClassName(inv, pg) + "." + inv.getMethodName(pg) + inv.getSignature(pg), mg, ih, null);
                        }
                    } else if (ih.getInstruction() instanceof FieldInstruction) {
                        // Fields
                        FieldInstruction fldInstr = (FieldInstruction) ih.getInstruction();
                        String refClassName = FindBugsBcelUtils.getRefClassName(fldInstr, pg);
                        String fullFldName = refClassName + "." + fldInstr.getName(pg);
                        // Fields are not checked against any list: any field of another class is
                        // reported, including static ones.
                        if (!clazz.getClassName().equals(refClassName)) {
                            reportBug("Field reference not allowed: " + fullFldName, mg, ih, null );
                        }
                    }
                }
            }
        }        
    }

    /**
     * Configuration class for validating and obtaining configurable constraints.
     */
    public static final class TestConfig extends FindBugsTestConfig
    {
        /**
         * Loads configuration, this decouples us from an actual config manager.
         */
        public static TestConfig load()
        {
            // Reads the "findbugs-hash-equals" section and wraps it as a TestConfig; null if it is missing.
            try {
                return((TestConfig) getConfigManager().getWrappedConfig("findbugs-hash-equals", TestConfig.class));
            } catch (ConfigNotFoundException cnfe) {
                return null;
            }
        }

        public TestConfig( Config config )
            throws InvalidValueException
        {
            super(config);
            // Validation runs during construction, so an invalid section throws
            // InvalidValueException instead of producing a config.
            validate();
        }

        /**
         * Validate all properties.
         * 
         * @throws InvalidValueException
         */
        protected void validate()
            throws InvalidValueException
        {
            validateIsClassList(  "EnumeratedClasses");
            validateIsMethodList( "CallsAllowedInEqualsMethods");
            validateIsMethodList( "CallsAllowedInHashCodeMethods");
            validateIsMethodList( "CallsAllowedInCompareToMethods");
            validateIsMethodList( "IgnoredAccessorMethods");
            validateIsClassList(  "StrictCheckClasses");
            // Keys and values must both be method lists, since isAllowedCall casts each entry to
            // MethodList.
            validateIsMap( "ExclusionMap", MethodList.class, MethodList.class );
            // The subclass properties are validated before those of the base class.
            super.validate();
        }
        
        private ClassList getEnumeratedClasses()
        {
            return mConfig.getClassList("EnumeratedClasses", null, false);
        }

        private MethodList getCallsAllowedInEqualsMethods()
        {
            return mConfig.getMethodList("CallsAllowedInEqualsMethods", null, false);
        }

        private MethodList getCallsAllowedInHashCodeMethods()
        {
            return mConfig.getMethodList("CallsAllowedInHashCodeMethods", null, false);
        }

        private MethodList getCallsAllowedInCompareToMethods()
        {
            return mConfig.getMethodList("CallsAllowedInCompareToMethods", null, false);
        }

        private MethodList getIgnoredAccessorMethods()
        {
            return mConfig.getMethodList("IgnoredAccessorMethods", null, false);
        }

        private ClassList getStrictCheckClasses()
        {
            return mConfig.getClassList("StrictCheckClasses", null, true);
        }

        public Map getExclusionMap( )
        {
            return mConfig.getMapValue( "ExclusionMap" );
        }

    }
}
