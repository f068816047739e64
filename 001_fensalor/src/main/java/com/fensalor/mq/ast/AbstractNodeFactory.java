package com.fensalor.mq.ast;

/**
 * Creates the identifier nodes of a selector; the node must be an ASTIdentifier, whose name the
 * parser then sets.
 */
public interface AbstractNodeFactory {

	/** The id passed to create for an identifier. */
	int IDENTIFIER = 1;

	/**
	 * The parser casts the result to ASTIdentifier, so any other node fails with a
	 * ClassCastException.
	 */
	AbstractNode create(int id);
}
