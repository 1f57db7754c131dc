/*
 * Checks each class's LogCategory-typed fields against one fixed form. A field must be named CAT
 * and be private static final. It must be set in the static initializer by LogCategory.getInstance
 * with the class's own class literal. It must not appear in an interface, or in a nested class
 * whose outer class is not an interface. visitClassContext stores the class in mCurClass so
 * reportBug can attach it, runs testCats, and turns any exception into an internal-error bug. The
 * literal is found by walking the initializer bytecode backwards from the factory call.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.log.LogOncePolicy;
import com.raldaro.common.util.SignatureUtils;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.Priorities;
import edu.umd.cs.findbugs.ba.ClassContext;

import java.util.Arrays;
import java.util.Collection;

import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;

/**
 * All log category defs must match the following format:
 * <pre>
 * class Foo {
 *    private static final LogCategory CAT =
 *        LogCategory.getInstance(Foo.class);
 * }
 * </pre>
 */
public class FindBadLogCategories implements Detector {
    private static final String BUG_BAD_CAT = "QSFT_BAD_CAT";
    /**
     * Class files of this major version and later push a class literal with LDC of a class
     * constant. Older ones read a synthetic static field named class$…, so the two cases are
     * decoded differently.
     */
    private static final int JAVA15_CLASSFILE_VERSION_MAJOR = 49;
    private static final char JAVA_PKG_SEPARATOR = '.';
    private static final String CAT_NAME = "CAT";
    private static final String FACTORY_CLASS = LogCategory.class.getName();
    private static final String FACTORY_METHOD = "getInstance";
    /**
     * Only getInstance(Class) and getInstance(Class, LogOncePolicy) returning LogCategory count as
     * the factory call. Any other overload leads to the "did not find call" bug.
     */
    private static final Collection<String> FACTORY_SIGS = Arrays.asList(new String[]{
            "(" + SignatureUtils.getSigForm(Class.class) + ")" + SignatureUtils.getSigForm(LogCategory.class),
            "(" + SignatureUtils.getSigForm(Class.class) + SignatureUtils.getSigForm(LogOncePolicy.class) + ")" + SignatureUtils.getSigForm(LogCategory.class),
        });

    private final BugReporter mReporter;
    /**
     * Only meaningful while visitClassContext runs, since reportBug reads it to name the class in
     * each bug.
     */
    private JavaClass mCurClass;

    public FindBadLogCategories(final BugReporter bugReporter) {
        mReporter = bugReporter;
    }

    public void visitClassContext(final ClassContext ctx) {
        try {
            // Must be set before testCats, because every reportBug call inside it attaches this
            // class.
            mCurClass = ctx.getJavaClass();
            testCats(mCurClass);
            mCurClass = null;
        } catch (Exception ex) {
            // Failures such as an unloadable outer class or an unexpected bytecode shape become a
            // BUG_INTERNAL report instead of leaving the detector.
            BugReportUtils.reportInternalError(this, mReporter, ex, ctx.getJavaClass());
        }
    }

    /**
     * Nothing is batched; bugs are reported as each class is visited.
     */
    public void report() {
    }

    private void reportBug(final String message) {
        final BugInstance bug = new BugInstance(this, BUG_BAD_CAT, Priorities.HIGH_PRIORITY);
        bug.addString(message);
        bug.addClass(mCurClass);
        mReporter.reportBug(bug);
    }

    public void testCats(final JavaClass classRep) throws Exception {
        final Field[] fields = classRep.getFields();
        boolean hasCat = false;
        for (int i = 0; i < fields.length; i++) {
            final String signature = fields[i].getSignature();
            // Matches the exact LogCategory type descriptor, so a field declared as a subclass or
            // supertype is not examined. Each matching field gets its own modifier checks, but the
            // initializer and placement checks below run once per class.
            if (signature.equals(SignatureUtils.getSigForm(LogCategory.class))) {
                checkCategoryField(fields[i]);
                hasCat = true;
            }
        }

        if (hasCat) {
            // look for CAT = LogCategory.getInstance(ClassName.class)
            checkLogCategoryName(classRep);

            if (classRep.isInterface()) {
                reportBug("Interface should not have CAT");
            } else {
                // The text before the first '$' is taken as the top-level class, so for a.B$C$D
                // the outer class checked is a.B.
                final int dollar = classRep.getClassName().indexOf("$");
                if (dollar > -1) {
                    final String outerClassName = classRep.getClassName().substring(0, dollar);
                    final JavaClass outerClass = classRep.getRepository().loadClass(outerClassName);
                    if (outerClass.isInterface()) {
                        // OK
                    } else {
                        reportBug("Inner class should not have CAT, unless outer is interface");
                    }
                }
            }
        }
    }

    /**
     * Every rule is reported separately, so a public non-final field named log yields three bugs:
     * name, private and final.
     */
    private void checkCategoryField(final Field field) {
        if (!field.getName().equals(CAT_NAME)) {
            reportBug("LogCategory instance must be named " + CAT_NAME + ", found: " + field.getName());
        }
        if (!field.isPrivate()) {
            reportBug("CAT must be private");
        }
        if (!field.isStatic()) {
            reportBug("CAT must be static");
        }
        if (!field.isFinal()) {
            reportBug("CAT must be final");
        }
    }

    private void checkLogCategoryName(final JavaClass classRep) {
        final Method[] methods = classRep.getMethods();
        Method clinit = null;
        // Uses the first <clinit> found; the class has at most one static initializer.
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("<clinit>")) {
                clinit = methods[i];
                break;
            }
        }

        if (clinit == null) {
            reportBug("The LogCategory member variable must be static");
        } else {
            boolean foundFactoryCall = false;

            // Wraps the class's constant pool so the instructions below can resolve class, method
            // and signature names.
            final ConstantPoolGen poolGen = new ConstantPoolGen(classRep.getConstantPool());
            final MethodGen mg = new MethodGen(clinit, classRep.getClassName(), poolGen);
            final Instruction[] instructions = mg.getInstructionList().getInstructions();
            for (int i = 0; i < instructions.length; i++) {
                if (instructions[i] instanceof INVOKESTATIC) {
                    final INVOKESTATIC invoke = (INVOKESTATIC)instructions[i];
                    if (((ObjectType) invoke.getReferenceType(poolGen)).getClassName().equals(FACTORY_CLASS)
                        && invoke.getMethodName(poolGen).equals(FACTORY_METHOD)
                        && FACTORY_SIGS.contains(invoke.getSignature(poolGen))) {
                        foundFactoryCall = true;
                        String expectedName;
                        String actualName;
                        // For class com.x.Foo, old class files must read field class$com$x$Foo,
                        // while newer ones must load class constant com/x/Foo in the pool's slash
                        // form.
                        if (classRep.getMajor() < JAVA15_CLASSFILE_VERSION_MAJOR) {
                            final GETSTATIC getstatic = (GETSTATIC) getFirstParamPush(instructions, i, poolGen, mg);
                            expectedName = "class$" + classRep.getClassName().replace(JAVA_PKG_SEPARATOR, '$');
                            actualName = getstatic.getFieldName(poolGen);
                        } else {
                            final LDC loadstatic = (LDC) getFirstParamPush(instructions, i, poolGen, mg);
                            // The casts assume the LDC refers to a class constant whose name is a
                            // UTF-8 entry. Any other shape throws, which ends as an internal-error
                            // bug.
                            final ConstantClass referencedClass = (ConstantClass) poolGen.getConstant(loadstatic.getIndex());
                            final ConstantUtf8 referencedClassName = (ConstantUtf8) poolGen.getConstant(referencedClass.getNameIndex());
                            expectedName = classRep.getClassName().replace(JAVA_PKG_SEPARATOR, '/');
                            actualName = referencedClassName.getBytes();
                        }

                        if (!expectedName.equals(actualName)) {
                            reportBug("Category name doesn't match; expected: " + expectedName + ", actual: " + actualName);
                        }
                        // Only the first matching factory call is checked; later getInstance calls
                        // in the same initializer are ignored.
                        break;
                    }
                }
            }

            if (!foundFactoryCall) {
                reportBug("Did not find call to LogCategory." + FACTORY_METHOD + "(Class, ...)");
            }
        }
    }

    /**
     * Finds the instruction that pushed the call's first argument. It starts from the stack words
     * the call consumes and walks backwards, subtracting each instruction's pushes and adding back
     * its pops. For getInstance(Class, LogOncePolicy) it starts at 2. A preceding GETSTATIC of the
     * policy pushes 1, leaving 1. The LDC before that pushes 1, leaving 0, so the LDC is returned.
     */
    private static Instruction getFirstParamPush(final Instruction[] inst, final int invokeIndex, final ConstantPoolGen cp, final MethodGen mg) {
        final INVOKESTATIC invokeInstruction = (INVOKESTATIC) inst[invokeIndex];
        int stackNeeded = invokeInstruction.consumeStack(cp);
        for (int i = invokeIndex - 1; i >= 0; i--) {
            final Instruction walkInst = inst[i];
            // A branch means the straight-line walk may not reflect what actually reaches the
            // call, so the search stops with an exception.
            if (walkInst instanceof BranchInstruction) {
                // going further would result in spotty results as this may
                // be skipped with GOTOs etc...
                throw new IllegalArgumentException("Unexpected BranchInstruction: " + mg.getName() + ", " + i);
            }

            stackNeeded -= walkInst.produceStack(cp);
            if (stackNeeded <= 0) {
                return walkInst;
            }

            // a push-pop combination, so increase stackNeeded, as consumed by another instruction other than us
            stackNeeded += walkInst.consumeStack(cp);
        }

        // Reached when the walk hits the start of the method before accounting for every argument.
        throw new IllegalArgumentException("First param push not found: " + mg.getName());
    }
}
