/*
 * Node factory that makes each node it creates a JmsASTIdentifier, for handing to the selector
 * parsers.
 */
package com.fensalor.mq.selector.parser;

import com.fensalor.mq.ast.AbstractNode;
import com.fensalor.mq.ast.AbstractNodeFactory;

public class JmsIdentifierFactory implements AbstractNodeFactory {

	@Override
	public AbstractNode create(int id) {
		return new JmsASTIdentifier(id);
	}

}
