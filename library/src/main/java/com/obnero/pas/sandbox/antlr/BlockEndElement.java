package com.obnero.pas.sandbox.antlr;

/** Terminal symbol of a block (end of alternative).  Blocks have
 *  only one of these, but rules have one per alternative.
 */
class BlockEndElement extends AlternativeElement {
	protected boolean[] lock;	// for analysis; used to avoid inf loops

	protected AlternativeBlock block;	// ending blocks know what block they terminate

	public BlockEndElement(Grammar g) {
		super(g);
		// One flag per lookahead depth from 0 to maxk, hence maxk+1 slots.
		lock = new boolean[g.maxk+1];
	}
	public Lookahead look(int k) {
		// Lookahead is computed by the grammar's shared analyzer.
		return grammar.theLLkAnalyzer.look(k,this);
	}
	public String toString() { return ""; }
}
