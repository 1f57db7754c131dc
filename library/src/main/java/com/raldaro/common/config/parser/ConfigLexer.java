package com.raldaro.common.config.parser;

import com.obnero.pas.sandbox.antlr.CommonToken;
import com.obnero.pas.sandbox.antlr.RecognitionException;
import com.obnero.pas.sandbox.antlr.Token;
import com.obnero.pas.sandbox.antlr.TokenStream;
import com.obnero.pas.sandbox.antlr.TokenStreamException;
import com.obnero.pas.sandbox.antlr.TokenStreamIOException;
import com.obnero.pas.sandbox.antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits config text into the tokens of ConfigParserTokenTypes. Spaces, tabs and form feeds are
 * skipped; so are newlines and '#' comments, unless {@link #keepsLayout()} says otherwise. Each
 * token carries the line and column (both from 1) of its first character.
 */
public class ConfigLexer implements TokenStream, ConfigParserTokenTypes {

	/** Single-character tokens, with their types at the same index in PUNCTUATION_TYPES. */
	private static final String PUNCTUATION = "=;(,){}:%[]*";
	private static final int[] PUNCTUATION_TYPES = { EQUALS, SEMICOLON, OPEN_PARENTHESIS, COMMA,
		CLOSE_PARENTHESIS, OPEN_BRACE, CLOSE_BRACE, COLON, PERCENT, OPEN_BRACKET, CLOSE_BRACKET,
		ASTERISK };

	/** Identifiers with these exact (case-sensitive) texts are keywords; values are Integer types. */
	private static final Map KEYWORDS = new HashMap();
	static {
		KEYWORDS.put("true", new Integer(LITERAL_true));
		KEYWORDS.put("false", new Integer(LITERAL_false));
		KEYWORDS.put("ClassList", new Integer(LITERAL_ClassList));
		KEYWORDS.put("MethodList", new Integer(LITERAL_MethodList));
		KEYWORDS.put("include", new Integer(LITERAL_include));
		KEYWORDS.put("exclude", new Integer(LITERAL_exclude));
		KEYWORDS.put("switch", new Integer(SWITCH));
		KEYWORDS.put("endswitch", new Integer(END_SWITCH));
		KEYWORDS.put("null", new Integer(NULL));
	}

	private final Reader mInput;

	/** Characters read ahead but not yet consumed; -1 stands for end of input. */
	private final int[] mLookahead = new int[2];
	private int mLookaheadCount = 0;

	/** Position of the next character to be consumed. */
	private int mLine = 1;
	private int mColumn = 1;

	/** Position of the first character of the token being read. */
	private int mTokenLine;
	private int mTokenColumn;

	public ConfigLexer(Reader input) {
		mInput = input;
	}

	/**
	 * The stream is read as UTF-8, as Config reads its files.
	 */
	public ConfigLexer(InputStream input) {
		this(new InputStreamReader(input, StandardCharsets.UTF_8));
	}

	/**
	 * Whether NEWLINE and SINGLE_LINE_COMENT tokens are returned instead of skipped.
	 */
	protected boolean keepsLayout() {
		return false;
	}

	public Token nextToken() throws TokenStreamException {
		while (true) {
			mTokenLine = mLine;
			mTokenColumn = mColumn;
			int c = LA(1);
			if (c == -1) {
				return makeToken(Token.EOF_TYPE, "");
			} else if (c == ' ' || c == '\t' || c == '\f') {
				consume();
			} else if (c == '\r' || c == '\n') {
				StringBuffer text = new StringBuffer();
				text.append((char) consume());
				if (c == '\r' && LA(1) == '\n') {
					text.append((char) consume());
				}
				if (keepsLayout()) {
					return makeToken(NEWLINE, text.toString());
				}
			} else if (c == '#') {
				StringBuffer text = new StringBuffer();
				while (LA(1) != -1 && LA(1) != '\r' && LA(1) != '\n') {
					text.append((char) consume());
				}
				if (keepsLayout()) {
					return makeToken(SINGLE_LINE_COMENT, text.toString());
				}
			} else if (c == '"' || c == '\'') {
				return makeToken(STRING_LITERAL, stringLiteral());
			} else if (c == '/') {
				return makeToken(REGEXP_LITERAL, regexpLiteral());
			} else if (PUNCTUATION.indexOf(c) >= 0) {
				consume();
				return makeToken(PUNCTUATION_TYPES[PUNCTUATION.indexOf(c)], String.valueOf((char) c));
			} else if (Character.isLetter((char) c) || c == '_') {
				return identifier();
			} else if (isDigit(c) || (c == '-' && isDigit(LA(2)))) {
				return number();
			} else {
				throw error("unexpected char: '" + (char) c + "'");
			}
		}
	}

	/**
	 * Reads a quoted string, closed by the quote that opened it, and decodes its escapes.
	 */
	private String stringLiteral() throws TokenStreamException {
		int quote = consume();
		StringBuffer text = new StringBuffer();
		while (LA(1) != quote) {
			int c = consume();
			if (c == -1) {
				throw error("unterminated string");
			}
			if (c != '\\') {
				text.append((char) c);
				continue;
			}
			c = consume();
			switch (c) {
			case 'n': text.append('\n'); break;
			case 't': text.append('\t'); break;
			case 'r': text.append('\r'); break;
			case 'b': text.append('\b'); break;
			case 'f': text.append('\f'); break;
			case '"': case '\'': case '\\': text.append((char) c); break;
			case 'u':
				int value = 0;
				for (int i = 0; i < 4; i++) {
					int digit = Character.digit((char) consume(), 16);
					if (digit < 0) {
						throw error("bad unicode escape");
					}
					value = value * 16 + digit;
				}
				text.append((char) value);
				break;
			default:
				throw error("bad escape: '\\" + (char) c + "'");
			}
		}
		consume();
		return text.toString();
	}

	/**
	 * Reads /pattern/. "\/" stands for '/'; any other backslash pair is kept as it is for the
	 * regular expression.
	 */
	private String regexpLiteral() throws TokenStreamException {
		consume();
		StringBuffer text = new StringBuffer();
		while (LA(1) != '/') {
			int c = consume();
			if (c == -1) {
				throw error("unterminated regular expression");
			}
			if (c == '\\') {
				c = consume();
				if (c == -1) {
					throw error("unterminated regular expression");
				}
				if (c != '/') {
					text.append('\\');
				}
			}
			text.append((char) c);
		}
		consume();
		return text.toString();
	}

	/**
	 * A letter or '_', then letters, digits, '_' and '.'.
	 */
	private Token identifier() throws TokenStreamException {
		StringBuffer text = new StringBuffer();
		while (Character.isLetterOrDigit((char) LA(1)) || LA(1) == '_' || LA(1) == '.') {
			text.append((char) consume());
		}
		Integer keyword = (Integer) KEYWORDS.get(text.toString());
		return makeToken(keyword != null ? keyword.intValue() : ID, text.toString());
	}

	/**
	 * An optional '-', then a decimal, octal or 0x hex integer with an optional l/L, or a decimal
	 * with a fraction and/or exponent and an optional f/F/d/D. The text is the literal as written.
	 */
	private Token number() throws TokenStreamException {
		StringBuffer text = new StringBuffer();
		if (LA(1) == '-') {
			text.append((char) consume());
		}
		if (LA(1) == '0' && (LA(2) == 'x' || LA(2) == 'X')) {
			text.append((char) consume()).append((char) consume());
			while (Character.digit((char) LA(1), 16) >= 0) {
				text.append((char) consume());
			}
			return makeToken(integerType(text), text.toString());
		}
		appendDigits(text);
		boolean isFloating = false;
		if (LA(1) == '.') {
			isFloating = true;
			text.append((char) consume());
			appendDigits(text);
		}
		if (LA(1) == 'e' || LA(1) == 'E') {
			isFloating = true;
			text.append((char) consume());
			if (LA(1) == '+' || LA(1) == '-') {
				text.append((char) consume());
			}
			if (!isDigit(LA(1))) {
				throw error("malformed exponent");
			}
			appendDigits(text);
		}
		if (LA(1) == 'f' || LA(1) == 'F') {
			text.append((char) consume());
			return makeToken(NUM_FLOAT, text.toString());
		}
		if (LA(1) == 'd' || LA(1) == 'D') {
			text.append((char) consume());
			return makeToken(NUM_DOUBLE, text.toString());
		}
		return makeToken(isFloating ? NUM_DOUBLE : integerType(text), text.toString());
	}

	/**
	 * Consumes an l/L suffix if there is one: NUM_LONG with it, NUM_INT without.
	 */
	private int integerType(StringBuffer text) throws TokenStreamException {
		if (LA(1) == 'l' || LA(1) == 'L') {
			text.append((char) consume());
			return NUM_LONG;
		}
		return NUM_INT;
	}

	private void appendDigits(StringBuffer text) throws TokenStreamException {
		while (isDigit(LA(1))) {
			text.append((char) consume());
		}
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private Token makeToken(int type, String text) {
		CommonToken token = new CommonToken(type, text);
		token.setLine(mTokenLine);
		token.setColumn(mTokenColumn);
		return token;
	}

	private TokenStreamException error(String message) {
		return new TokenStreamRecognitionException(new RecognitionException(message, null, mLine, mColumn));
	}

	/**
	 * The i-th character not yet consumed (i is 1 or 2), or -1 at end of input.
	 */
	private int LA(int i) throws TokenStreamException {
		while (mLookaheadCount < i) {
			try {
				mLookahead[mLookaheadCount++] = mInput.read();
			} catch (IOException e) {
				throw new TokenStreamIOException(e);
			}
		}
		return mLookahead[i - 1];
	}

	/**
	 * Takes the next character, keeping the line and column up to date. At end of input it
	 * returns -1 and stays there.
	 */
	private int consume() throws TokenStreamException {
		int c = LA(1);
		if (c == -1) {
			return c;
		}
		mLookahead[0] = mLookahead[1];
		mLookaheadCount--;
		if (c == '\n' || (c == '\r' && LA(1) != '\n')) {
			mLine++;
			mColumn = 1;
		} else {
			mColumn++;
		}
		return c;
	}
}
