package com.fensalor.mq.ast;

import com.fensalor.mq.selector.ParseException;

/**
 * A node of a parsed message selector.
 */
public abstract class AbstractNode {

	/**
	 * @param msg The message's property map (or whatever the identifier nodes read)
	 * @return The value of this node: Boolean, Number or String; null is SQL's NULL / unknown.
	 */
	public abstract Object eval(Object msg);

	/**
	 * Checks the types of the operands that are known before evaluation.
	 * 
	 * @return Boolean.class, Number.class or String.class, or null if known only at evaluation.
	 */
	public abstract Object check() throws ParseException;
}
