package com.obnero.pas.sandbox.antlr;

/** A Sequence of Elements that has an implied exit path
 *  like (...)+ or {...}*.
 */
abstract class BlockWithImpliedExitPath extends AlternativeBlock {
	protected int exitLookaheadDepth; // lookahead needed to handle optional path
	/**
	 * This initializer runs after the super constructor, so grammar must already be set. Depths up
	 * to maxk index it directly.
	 */
	protected Lookahead[] exitCache = new Lookahead[grammar.maxk+1];

	public BlockWithImpliedExitPath(Grammar g) {
		super(g);
	}

	public BlockWithImpliedExitPath(Grammar g, Token start) {
		super(g, start, false);
	}
}
