package com.obnero.pas.sandbox.antlr;

/** Formats characters and strings for a target language.
 *  Different targets have different rules, so each target
 *  must implement this interface appropriately.
 */
public interface CharFormatter {
	/**
	 * forCharLiteral selects escaping for a character-literal context rather than a string
	 * context.
	 */
	public String escapeChar(int c, boolean forCharLiteral);
	public String escapeString(String s);
	public String literalChar(int c);
	public String literalString(String s);
}
