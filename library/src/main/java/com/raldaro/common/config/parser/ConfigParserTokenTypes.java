/*
 * Integer codes for each token type, shared with ConfigParser, which implements this interface so
 * its switch statements and match calls use the names directly. Each value is also the index into
 * ConfigParser._tokenNames, so ID = 4 prints as "an identifier" and NUM_INT = 8 as "a number".
 * Renumbering a constant therefore requires moving its entry in that array as well, and in
 * _tokenSet_0, whose bits are positions given by these codes. Code 2 has no constant here.
 */
package com.raldaro.common.config.parser;

public interface ConfigParserTokenTypes{
	public static final int EOF = 1;
	public static final int NULL_TREE_LOOKAHEAD = 3;
	public static final int ID = 4;
	public static final int EQUALS = 5;
	public static final int SEMICOLON = 6;
	public static final int STRING_LITERAL = 7;
	public static final int NUM_INT = 8;
	public static final int NUM_LONG = 9;
	public static final int NUM_FLOAT = 10;
	public static final int NUM_DOUBLE = 11;
	public static final int LITERAL_true = 12;
	public static final int LITERAL_false = 13;
	public static final int REGEXP_LITERAL = 14;
	public static final int OPEN_PARENTHESIS = 15;
	public static final int COMMA = 16;
	public static final int CLOSE_PARENTHESIS = 17;
	public static final int LITERAL_ClassList = 18;
	public static final int LITERAL_MethodList = 19;
	public static final int LITERAL_include = 20;
	public static final int LITERAL_exclude = 21;
	public static final int OPEN_BRACE = 22;
	public static final int CLOSE_BRACE = 23;
	public static final int COLON = 24;
	public static final int DOT = 25;
	public static final int STRING_ESC = 26;
	public static final int HEX_DIGIT = 27;
	public static final int DIGIT = 28;
	public static final int SINGLE_QUOTE = 29;
	public static final int DOUBLE_QUOTE = 30;
	public static final int REGEXP_ESC = 31;
	public static final int EXPONENT = 32;
	public static final int FLOAT_SUFFIX = 33;
	public static final int WHITESPACE = 34;
	public static final int NEWLINE = 35;
	public static final int SINGLE_LINE_COMENT = 36;
	public static final int PERCENT = 37;
	public static final int OPEN_BRACKET = 38;
	public static final int CLOSE_BRACKET = 39;
	public static final int ASTERISK = 40;
	public static final int SWITCH = 41;
	public static final int END_SWITCH = 42;
	public static final int NULL = 43;
}
