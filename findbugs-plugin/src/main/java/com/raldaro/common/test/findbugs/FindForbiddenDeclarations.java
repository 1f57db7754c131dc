/*
 * Checks each method and field of every analysed class against configured forbidden modifier
 * combinations and reports each match. A lookup key joins the member's modifiers with the
 * declaring class's modifiers, and TestConfig maps that key to a Boolean or a message, then
 * applies method or field exclusion lists. The configuration is loaded once into a static field,
 * and a missing one turns the detector off after a warning.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigNotFoundException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.test.LogTestCaseCategory;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.regexp.Regexp;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.ba.ClassContext;

import java.lang.reflect.Modifier;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.FieldOrMethod;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;

/**
 * Tests the modifier combinations of field and method declarations, together with the modifiers
 * of the declaring class, against the configured forbidden combinations.
 *
 */
public class FindForbiddenDeclarations implements Detector
{
	private static final char CP_CLASS_CONST_PKG_SEPARATOR = '/';
	private static final char STD_PKG_SEPARATOR = '.';
	/**
	 * Shared by all instances; null when the configuration file is missing, which makes
	 * visitClassContext return without checking anything.
	 */
	private static final TestConfig sConfig = TestConfig.load();
	private final BugReporter mReporter;

	public FindForbiddenDeclarations(BugReporter reporter)
	{
		mReporter = reporter;
	}

	public void visitClassContext(ClassContext ctx)
	{
		JavaClass javaClass = ctx.getJavaClass();
		try {
			if (sConfig == null) {
				return;
			}
			// Methods are checked before fields, so their bugs are reported first.
			testMembers(javaClass, javaClass.getMethods());
			testMembers(javaClass, javaClass.getFields());
		} catch (Exception ex) {
			// Any failure while checking one class becomes an internal-error report instead of
			// aborting the whole analysis.
			BugReportUtils.reportInternalError(this, mReporter, ex, javaClass);
		}
	}

	private void testMembers(JavaClass clazz, FieldOrMethod[] members)
	{
		for (FieldOrMethod m : members) {
			String msg = sConfig.getViolationMessage(clazz, m);
			if (msg != null) {
				BugInstance bug = new BugInstance(this, "QSFT_FORBIDDEN_DECLARATION", Detector.HIGH_PRIORITY);
				bug.addClass(clazz);
				if (m instanceof Field) {
					bug.addField(clazz.getClassName(), m.getName(), m.getSignature(), false);
				} else {
					bug.addMethod(clazz.getClassName(), m.getName(), m.getSignature(), false);
				}
				// The member's modifier text, e.g. "public static", is added next to the
				// configured message so the report shows which combination matched.
				bug.addString(Modifier.toString(m.getModifiers()));
				bug.addString(msg);
				mReporter.reportBug(bug);
			}
		}
	}

	/**
	 * Empty because bugs are reported immediately in testMembers.
	 */
	public void report()
	{
	}

	// private interface
	private static int getModifiers(JavaClass clazz)
	{
		// A nested class's own class-file access flags cannot express private, protected or
		// static, so the flags declared in its InnerClasses entry are preferred when an entry
		// names this class.
		Attribute[] attrs = clazz.getAttributes();
		for (Attribute attr : attrs) {
			if (attr instanceof InnerClasses) {
				InnerClass[] ics = ((InnerClasses) attr).getInnerClasses();
				for (InnerClass ic : ics) {
					ConstantPool cp = clazz.getConstantPool();
					// constant pool tags: 7 is a class constant, 1 is a UTF-8 constant
					int nameIdx = ((ConstantClass) cp.getConstant(ic.getInnerClassIndex(), (byte) 7)).getNameIndex();
					String innerName = ((ConstantUtf8) cp.getConstant(nameIdx, (byte) 1)).getBytes();
					// Pool names are slash-separated, e.g. "com/x/Outer$Inner", while getClassName
					// returns "com.x.Outer$Inner", so the name is converted before comparing.
					innerName = innerName.replace(CP_CLASS_CONST_PKG_SEPARATOR, STD_PKG_SEPARATOR);
					if (clazz.getClassName().equals(innerName)) {
						return ic.getInnerAccessFlags();
					}
				}
			}
		}
		// Top-level classes, and nested classes without a matching entry, fall back to the class
		// file's flags.
		return clazz.getAccessFlags();
	}

	/**
	 * nested find_bugs configuration element
	 *
	 */
	public final static class TestConfig extends FindBugsTestConfig
	{
		private final static LogTestCaseCategory CAT = LogTestCaseCategory.getTestInstance(TestConfig.class);

		public static TestConfig load()
		{
			TestConfig config = null;
			try {
				config = (TestConfig) getConfigManager().getWrappedConfig("findbugs-forbidden-declarations", TestConfig.class);
			} catch (ConfigNotFoundException cnfe) {
				CAT.warn("Missing config files disables this test: FindForbiddenDeclarations", cnfe);
			}
			return config;
		}

		public TestConfig(Config config) throws InvalidValueException
		{
			super(config);
			// Validating here makes a malformed configuration fail at construction, before any
			// class is checked.
			validate();
		}

		/**
		 * validate the test properties
		 *
		 * @throws InvalidValueException
		 */
		@Override
		protected void validate() throws InvalidValueException
		{
			validateIsMap("ForbiddenMethodDeclarations", new Class[]{String.class, Regexp.class}, new Class[]{Boolean.class, String.class});
			validateIsMap("ForbiddenFieldDeclarations", new Class[]{String.class, Regexp.class}, new Class[]{Boolean.class, String.class});
			validateIsMethodList("ExcludedFields");
			validateIsMethodList("ExcludedMethods");
			super.validate();
		}

		private String getViolationMessage(JavaClass clazz, FieldOrMethod m)
		{
			String elementName = (m instanceof Field) ? "ForbiddenFieldDeclarations" : "ForbiddenMethodDeclarations";
			String key = Modifier.toString(m.getModifiers());
			// Modifier.SYNCHRONIZED shares its bit with ACC_SUPER, which most class files set, so
			// it is cleared to keep "synchronized" out of the key; a public static final field in
			// a public final class yields "public static final : public final".
			key += " : " + Modifier.toString(FindForbiddenDeclarations.getModifiers(clazz) & ~Modifier.SYNCHRONIZED);
			Object value = mConfig.getMappedValueByKey(elementName, key);
			// No entry means the combination is allowed. A String entry is forbidden with that
			// string as the message, and a Boolean entry decides by its value with a generic
			// message.
			boolean forbidden = value != null;
			String msg = String.valueOf(value);
			if(value instanceof Boolean) {
				forbidden = (Boolean) value;
				msg = "Field or method modifier combination '" + key + "' is not allowed";
			}
			if (forbidden && !isExcluded(clazz, m)) {
				return msg;
			}
			return null;
		}

		private boolean isExcluded(JavaClass clazz, FieldOrMethod m)
		{
			boolean isField = m instanceof Field;
			String elementName = (isField) ? "ExcludedFields" : "ExcludedMethods";
			MethodList ml = mConfig.getMethodList(elementName, null, false);
			// Fields get an empty parameter list in front of their type so they fit the
			// method-list signature form; an int field, for example, becomes "()I".
			String sig = (isField) ? "()" : "";
			sig += m.getSignature();
			return ml.isMethodInList(clazz.getClassName(), m.getName(), sig);
		}

	}
}
