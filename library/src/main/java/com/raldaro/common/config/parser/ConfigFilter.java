package com.raldaro.common.config.parser;

import com.raldaro.common.util.VersionNumbers;
import com.obnero.pas.sandbox.antlr.RecognitionException;
import com.obnero.pas.sandbox.antlr.Token;
import com.obnero.pas.sandbox.antlr.TokenStream;
import com.obnero.pas.sandbox.antlr.TokenStreamException;
import com.obnero.pas.sandbox.antlr.TokenStreamRecognitionException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Passes tokens through, resolving conditional sections on the way:
 * <pre>
 * %switch variable%
 *     'label' [ properties ]
 *     'other label' [ properties ]
 * %endswitch%
 * </pre>
 * Only the first case whose label matches the variable is kept; a label may also be
 * <code>null</code> or <code>*</code> (any value). The registered VarLookupMethods are asked in
 * order for the variable's matcher; when none knows the variable, the whole switch is dropped.
 * Cases may hold further switches.
 */
public class ConfigFilter implements TokenStream {

	/**
	 * Tells whether a case label matches a variable's value.
	 */
	public interface VarMatcher {
		boolean matches(String label);
	}

	/**
	 * Finds the matcher of a switch variable, or null when the variable is unknown here.
	 */
	public interface VarLookupMethod {
		VarMatcher lookup(String var);
	}

	/**
	 * Matches labels equal to the value, ignoring case. A null value matches only the label
	 * <code>null</code>.
	 */
	public static class NoCaseStringMatcher implements VarMatcher {
		private final String mValue;

		public NoCaseStringMatcher(String value) {
			mValue = value;
		}

		public boolean matches(String label) {
			return mValue == null ? label == null : mValue.equalsIgnoreCase(label);
		}
	}

	/**
	 * Matches every label that is a version at or below the actual version, so with version 2.3.1
	 * the label '2.0' matches and '3.0' does not.
	 */
	public static class VersionMatcher implements VarMatcher {
		private final String mVersion;

		public VersionMatcher(String version) {
			mVersion = version;
		}

		public boolean matches(String label) {
			return VersionNumbers.compare(mVersion, label) >= 0;
		}
	}

	private static final List sVarLookupMethods = new ArrayList();

	/**
	 * A copy of the registered lookup methods, in the order they are asked.
	 */
	public static synchronized List getVarLookupMethods() {
		return new ArrayList(sVarLookupMethods);
	}

	public static synchronized void clearVarLookupMethods() {
		sVarLookupMethods.clear();
	}

	public static synchronized void addVarLookupMethod(VarLookupMethod method) {
		sVarLookupMethods.add(method);
	}

	public static synchronized void addVarLookupMethods(List methods) {
		sVarLookupMethods.addAll(methods);
	}

	public static synchronized void removeVarLookupMethod(VarLookupMethod method) {
		sVarLookupMethods.remove(method);
	}

	private static synchronized VarMatcher lookup(String var) {
		for (int i = 0; i < sVarLookupMethods.size(); i++) {
			VarMatcher matcher = ((VarLookupMethod) sVarLookupMethods.get(i)).lookup(var);
			if (matcher != null) {
				return matcher;
			}
		}
		return null;
	}

	/**
	 * One open switch. Between cases mInCase is false; inside a case mActive tells whether its
	 * tokens are kept.
	 */
	private static class Switch {
		VarMatcher mMatcher;
		boolean mCaseTaken;
		boolean mInCase;
		boolean mActive;
	}

	private final TokenStream mInput;

	/** The open switches, innermost first. */
	private final LinkedList mSwitches = new LinkedList();

	private final int mId;
	private final int mStringLiteral;
	private final int mNewline;
	private final int mComment;
	private final int mPercent;
	private final int mSwitch;
	private final int mEndSwitch;
	private final int mOpenBracket;
	private final int mCloseBracket;
	private final int mAsterisk;
	private final int mNull;

	/**
	 * @param tokenTypes the interface holding the token type constants (ConfigParserTokenTypes)
	 */
	public ConfigFilter(TokenStream input, Class tokenTypes) {
		mInput = input;
		mId = tokenType(tokenTypes, "ID");
		mStringLiteral = tokenType(tokenTypes, "STRING_LITERAL");
		mNewline = tokenType(tokenTypes, "NEWLINE");
		mComment = tokenType(tokenTypes, "SINGLE_LINE_COMENT");
		mPercent = tokenType(tokenTypes, "PERCENT");
		mSwitch = tokenType(tokenTypes, "SWITCH");
		mEndSwitch = tokenType(tokenTypes, "END_SWITCH");
		mOpenBracket = tokenType(tokenTypes, "OPEN_BRACKET");
		mCloseBracket = tokenType(tokenTypes, "CLOSE_BRACKET");
		mAsterisk = tokenType(tokenTypes, "ASTERISK");
		mNull = tokenType(tokenTypes, "NULL");
	}

	private static int tokenType(Class tokenTypes, String name) {
		try {
			return tokenTypes.getField(name).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException(tokenTypes.getName() + " has no token type " + name);
		}
	}

	public Token nextToken() throws TokenStreamException {
		while (true) {
			Token t = mInput.nextToken();
			int type = t.getType();
			Switch inner = mSwitches.isEmpty() ? null : (Switch) mSwitches.getFirst();
			if (type == Token.EOF_TYPE) {
				if (inner != null) {
					throw error("%switch% without %endswitch%", t);
				}
				return t;
			} else if (type == mPercent) {
				directive();
			} else if (inner != null && !inner.mInCase) {
				if (type != mNewline && type != mComment) {
					caseLabel(inner, t);
				}
			} else if (inner != null && type == mCloseBracket) {
				inner.mInCase = false;
			} else if (isKept(0)) {
				return t;
			}
		}
	}

	/**
	 * Handles "%switch var%" or "%endswitch%" after its '%'.
	 */
	private void directive() throws TokenStreamException {
		Token t = nextSignificant();
		if (t.getType() == mSwitch) {
			Token var = expect(mId, "a variable name");
			expect(mPercent, "'%'");
			Switch s = new Switch();
			s.mMatcher = lookup(var.getText());
			mSwitches.addFirst(s);
		} else if (t.getType() == mEndSwitch) {
			if (mSwitches.isEmpty() || ((Switch) mSwitches.getFirst()).mInCase) {
				throw error("misplaced %endswitch%", t);
			}
			expect(mPercent, "'%'");
			mSwitches.removeFirst();
		} else {
			throw error("expected switch or endswitch after '%'", t);
		}
	}

	/**
	 * Reads a case label and its '['. The case is kept when no earlier case of the switch was
	 * taken, every enclosing case is kept, and the label matches.
	 */
	private void caseLabel(Switch s, Token label) throws TokenStreamException {
		boolean matches;
		if (label.getType() == mStringLiteral) {
			matches = s.mMatcher != null && s.mMatcher.matches(label.getText());
		} else if (label.getType() == mNull) {
			matches = s.mMatcher != null && s.mMatcher.matches(null);
		} else if (label.getType() == mAsterisk) {
			matches = s.mMatcher != null;
		} else {
			throw error("expected a case label or %endswitch%", label);
		}
		expect(mOpenBracket, "'['");
		s.mInCase = true;
		s.mActive = !s.mCaseTaken && isKept(1) && matches;
		s.mCaseTaken |= s.mActive;
	}

	/**
	 * True when every open switch from the given depth outwards (0 is the innermost) is inside a
	 * kept case.
	 */
	private boolean isKept(int from) {
		for (int i = from; i < mSwitches.size(); i++) {
			Switch s = (Switch) mSwitches.get(i);
			if (!s.mInCase || !s.mActive) {
				return false;
			}
		}
		return true;
	}

	private Token expect(int type, String what) throws TokenStreamException {
		Token t = nextSignificant();
		if (t.getType() != type) {
			throw error("expected " + what + ", found '" + t.getText() + "'", t);
		}
		return t;
	}

	private Token nextSignificant() throws TokenStreamException {
		Token t = mInput.nextToken();
		while (t.getType() == mNewline || t.getType() == mComment) {
			t = mInput.nextToken();
		}
		return t;
	}

	private static TokenStreamException error(String message, Token t) {
		return new TokenStreamRecognitionException(new RecognitionException(message, t.getFilename(), t.getLine(), t.getColumn()));
	}
}
