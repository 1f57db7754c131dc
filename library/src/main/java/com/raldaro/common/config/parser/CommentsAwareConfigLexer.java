package com.raldaro.common.config.parser;

import java.io.Reader;

/**
 * A ConfigLexer that returns newlines (NEWLINE, the line break as written) and comments
 * (SINGLE_LINE_COMENT, from '#' to the end of the line) as tokens, so that WritableConfig can
 * write a config back with its layout and comments.
 */
public class CommentsAwareConfigLexer extends ConfigLexer {

	public CommentsAwareConfigLexer(Reader input) {
		super(input);
	}

	protected boolean keepsLayout() {
		return true;
	}
}
