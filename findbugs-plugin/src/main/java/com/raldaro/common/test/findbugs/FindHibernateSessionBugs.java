/*
 * Implements a FindBugs detector that checks that Hibernate session-opening calls are protected by
 * a try block whose catch-all (finally) handler closes the session. visitClassContext stores the
 * class being visited in mCurClass, uses shouldTestClass as a cheap constant-pool filter, then
 * runs doTestHibernateSessionUsage on each method. That method builds a table of catch-all
 * handlers, scans the bytecode once for open calls, close calls and ATHROW instructions, and then
 * matches opens to closes per handler. Findings go through reportBug, which reads mCurClass, so it
 * only works while visitClassContext is running.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.util.MethodList;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.ba.ClassContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantFieldref;
import org.apache.bcel.classfile.ConstantInterfaceMethodref;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.ConstantPushInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.RETURN;

public class FindHibernateSessionBugs implements Detector {
	// -------------------------------------------------------------------
	// Instance vars
	// -------------------------------------------------------------------

	private final BugReporter mReporter;
	/**
	 * Class currently being visited; reportBug needs it for the class and source file name.
	 */
	private ClassContext mCurClass;

	// -------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------

	private static final Class[] sHarmlessInstructions = { ALOAD.class, ASTORE.class, ACONST_NULL.class, ConstantPushInstruction.class, POP.class, };

	/**
	 * Open-session patterns, matched both against a class/name/descriptor triple and against a
	 * joined "pkg.Class.method(args)Ret" string.
	 */
	private static final MethodList sHibernateOpenSessionCalls = new MethodList(false, Arrays.asList(new String[] {
			"-org.hibernate.SessionFactory.getCurrentSession()Lorg/hibernate/classic/Session;", "+/org\\.hibernate\\..+\\)Lorg/hibernate/Session;",
			"+/org\\.hibernate\\..+\\)Lorg/hibernate/classic/Session;" }));

	private static final MethodList sHibernateCloseSessionCalls = new MethodList(false, Arrays.asList(new String[] { "+org.hibernate.classic.Session.close",
			"+org.hibernate.Session.close" }));

	// -------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------

	public FindHibernateSessionBugs(final BugReporter bugReporter) {
		mReporter = bugReporter;
	}

	// -------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------

	@Override
	public void visitClassContext(final ClassContext ctx) {
		// Any exception while analysing the class is reported as an internal error for that class
		// instead of aborting the whole run.
		try {
			mCurClass = ctx;

			final JavaClass clazz = ctx.getJavaClass();
			// Methods are only analysed when the constant pool references at least one listed open
			// or close call.
			if (shouldTestClass(clazz)) {
				final Method[] methods = clazz.getMethods();
				for (int i = 0; i < methods.length; i++) {
					doTestHibernateSessionUsage(methods[i], clazz);
				}
			}

			mCurClass = null;
		} catch (final Exception ex) {
			BugReportUtils.reportInternalError(this, mReporter, ex, ctx.getJavaClass());
		}
	}

	/**
	 * Nothing is buffered, because each bug is handed to the reporter as soon as it is found.
	 */
	@Override
	public void report() {
	}

	// -------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------

	private void reportBug(final String message, final MethodGen methodGen, final InstructionHandle handle) {
		// Builds a high-priority bug carrying the message, class, method and the source line of
		// the given instruction.
		final String srcFileName = mCurClass.getJavaClass().getSourceFileName();
		final BugInstance bug = new BugInstance(this, "QSFT_HIBERNATE_SESSION_USAGE_PATTERN", HIGH_PRIORITY); //$NON-NLS-1$
		bug.addString(message);
		bug.addClass(mCurClass.getJavaClass());
		bug.addMethod(methodGen, srcFileName);
		bug.addSourceLine(mCurClass, methodGen, srcFileName, handle);
		mReporter.reportBug(bug);
	}

	/**
	 * Very quick search of constant pools to see if a Hibernate session
	 * open or close call might be made in this class.
	 */
	private static boolean shouldTestClass(final JavaClass clazz) {
		final ConstantPool pool = clazz.getConstantPool();
		// Slot 0, and the unused slot after a long or double, holds no constant, so the instanceof
		// test skips it.
		for (int i = 0; i < pool.getLength(); i++) {
			final Constant constant = pool.getConstantPool()[i];
			if (constant instanceof ConstantFieldref || constant instanceof ConstantMethodref
					|| constant instanceof ConstantInterfaceMethodref) {
				final ConstantCP ref = (ConstantCP) constant;
				final String className = ref.getClass(pool);
				// The member name and descriptor live in a separate NameAndType entry that the
				// reference points to by index.
				final ConstantNameAndType nameType = (ConstantNameAndType) pool.getConstant(ref.getNameAndTypeIndex());
				final String name = nameType.getName(pool);
				final String sig = nameType.getSignature(pool);
				if (sHibernateOpenSessionCalls.isMethodInList(className, name, sig) || sHibernateCloseSessionCalls.isMethodInList(className, name, sig))
					return true;
			}
		}

		return false;
	}

	/**
	 * Reports unprotected open calls, finally blocks that don't close a session, and close calls
	 * in methods that never open one.
	 */
	private void doTestHibernateSessionUsage(final Method m, final JavaClass clazz) throws Exception {
		final ConstantPoolGen poolGen = new ConstantPoolGen(clazz.getConstantPool());
		final MethodGen methodGen = new MethodGen(m, clazz.getClassName(), poolGen);

		final CodeExceptionGen[] exceptionHandlers = methodGen.getExceptionHandlers();
		final InstructionList instructionList = methodGen.getInstructionList();

		// Nothing to do if method doesn't have any instructions
		if (instructionList == null || instructionList.isEmpty() || instructionList.getLength() == 1 && instructionList.getStart().getInstruction().getClass().equals(RETURN.class))
			return;

		// Scan exception table to find catch-all (FINALLY) exception handlers
		final InstructionHandle[] startIH = new InstructionHandle[exceptionHandlers.length];
		// Parallel arrays describe only the catch-all handlers; entries 0 to numEx-1 are filled
		// and the rest stay unused.
		final int[] startPC = new int[exceptionHandlers.length];
		final int[] endPC = new int[exceptionHandlers.length];
		final int[] handlerPC = new int[exceptionHandlers.length];
		final int[] handlerEndPC = new int[exceptionHandlers.length];
		final boolean[] containsOpenSessionCall = new boolean[exceptionHandlers.length];
		final boolean[] containsCloseSessionCall = new boolean[exceptionHandlers.length];
		int numEx = 0;
		for (int i = 0; i < exceptionHandlers.length; i++) {
			final CodeExceptionGen exceptionGen = exceptionHandlers[i];
			final ObjectType exType = exceptionGen.getCatchType();
			// A handler with no catch type catches everything, which is how a finally block is
			// compiled.
			if (exType == null) { // FINALLY handler
				startIH[numEx] = exceptionGen.getStartPC();
				startPC[numEx] = exceptionGen.getStartPC().getPosition();
				endPC[numEx] = exceptionGen.getEndPC().getPosition();
				handlerPC[numEx] = exceptionGen.getHandlerPC().getPosition();
				numEx++;
			}
		}
		// Every handler's end is first set to the method's last instruction and then narrowed by
		// the ATHROW scan below.
		for (int i = 0; i < numEx; i++) {
			handlerEndPC[i] = instructionList.getEnd().getPosition();
		}

		// Locate all open/close session calls
		final ArrayList<Integer> closeSessionPosList = new ArrayList<Integer>();
		boolean openSessionCallsFound = false;

		// Positions are bytecode offsets, increasing along the list, so range checks below compare
		// them directly.
		for (InstructionHandle handle = instructionList.getStart(); handle != null; handle = handle.getNext()) {
			final int pos = handle.getPosition();

			if (handle.getInstruction() instanceof InvokeInstruction) {
				final InvokeInstruction invoke = (InvokeInstruction) handle.getInstruction();
				final String methodName = FindBugsBcelUtils.getRefClassName(invoke, poolGen) + "." + invoke.getMethodName(poolGen) + invoke.getSignature(poolGen);
				if (sHibernateOpenSessionCalls.isMethodInList(methodName)) {
					openSessionCallsFound = true;

					boolean tryFound = false;
					for (int i = 0; i < numEx; i++) {
						// The end handle of a BCEL exception range is the last covered
						// instruction, so both bounds are inclusive.
						if (pos >= startPC[i] && pos <= endPC[i]) {
							containsOpenSessionCall[i] = true;
							tryFound = true;
						}
					}

					// Check that a following instruction is inside a try block
					String forbiddenInstructionMsg = null;
					InstructionHandle forbiddenInstructionHandle = null;
					if (!tryFound) {
						// When the call itself is unprotected, walk forward until the first
						// instruction covered by some finally range; only the first non-harmless
						// instruction met on the way is remembered. For example, open, astore_1
						// and then a try start passes, but an invoke before the try start is named
						// in the report.
						followingInstructions: for (InstructionHandle nextHandle = handle.getNext(); nextHandle != null; nextHandle = nextHandle.getNext()) {
							final int nextPos = nextHandle.getPosition();
							for (int i = 0; i < numEx; i++) {
								if (nextPos >= startPC[i] && nextPos <= endPC[i]) {
									containsOpenSessionCall[i] = true;
									tryFound = true;
									// Found a try block containing this
									// instruction, stop looking for more
									break followingInstructions;
								}
							} // for each exception table entry

							// If we haven't found a try block and this
							// instruction isn't allowed, report a warning
							if (!isInstructionAllowedAfterSessionOpen(nextHandle.getInstruction())) {
								if (forbiddenInstructionMsg == null) {
									forbiddenInstructionMsg = "Forbidden instruction not covered by " //$NON-NLS-1$
											+ "a try block after opening a session: " + nextHandle.getInstruction(); //$NON-NLS-1$
									forbiddenInstructionHandle = nextHandle;
								}
							}
						} // for each following instruction
					} // if try block not found on call site

					// Without any protected instruction after the call, the forbidden-instruction
					// message is dropped and only this report is made, at the call.
					if (!tryFound) {
						reportBug("Open Session call not associated with a try block", //$NON-NLS-1$
								methodGen, handle);
					} else if (forbiddenInstructionMsg != null) {
						reportBug(forbiddenInstructionMsg, methodGen, forbiddenInstructionHandle);
					}
				}

				if (sHibernateCloseSessionCalls.isMethodInList(methodName)) {
					// Close positions are resolved after the scan, because handler ends are final
					// only once every ATHROW has been seen.
					closeSessionPosList.add(new Integer(pos));
				}
			}

			// An ATHROW should only be reached if a normal exception was
			// thrown. If found, then fix the end PC of the handler block
			// for that ATHROW
			if (handle.getInstruction() instanceof ATHROW) {
				for (int i = 0; i < numEx; i++) {
					// Scanning forward, the first ATHROW at or after a handler's start narrows its
					// end; later ones lie beyond that end and change nothing. Example: handler at
					// 40, ATHROW at 52, method end 60 gives handler range 40 to 52.
					if (handlerPC[i] <= pos && handlerEndPC[i] > pos) {
						handlerEndPC[i] = pos;
					}
				}
			}
		}

		for (final Iterator iterator = closeSessionPosList.iterator(); iterator.hasNext();) {
			final int pos = ((Integer) iterator.next()).intValue();
			for (int i = 0; i < numEx; i++) {
				// A close call counts for a handler when it lies inside that handler's narrowed
				// range.
				if (pos >= handlerPC[i] && pos <= handlerEndPC[i]) {
					containsCloseSessionCall[i] = true;
				}
			}
		}

		for (int i = 0; i < numEx; i++) {
			// A finally whose protected range holds an open call must hold a close call in its
			// handler range; the report points at the start of the try.
			if (containsOpenSessionCall[i] && !containsCloseSessionCall[i]) {
				reportBug("TRY block contain open session calls, but FINALLY does not contain a close session call", //$NON-NLS-1$
						methodGen, startIH[i]);
			}
		}

		// Reported at the method's first instruction, since no single call site explains the
		// missing open.
		if (!closeSessionPosList.isEmpty() && !openSessionCallsFound) {
			reportBug("Method contains close session calls, but no open session calls", methodGen, //$NON-NLS-1$
					instructionList.getStart());
		}
	}

	/**
	 * True when the instruction is an instance of any class in sHarmlessInstructions.
	 */
	private static boolean isInstructionAllowedAfterSessionOpen(final Instruction instr) {
		for (int i = 0; i < sHarmlessInstructions.length; i++) {
			final Class instrClass = sHarmlessInstructions[i];
			if (instrClass.isInstance(instr))
				return true;
		}

		return false;
	}
}
