/*
 * Turns a selector expression into a MessageSelector backed by the same map-evaluating selector,
 * parsing with the supplied node factory when one was given. validate parses the same way and then
 * runs the tree's check, so it can reject expressions that parse but fail checking.
 */
package com.fensalor.mq.selector.ast;

import com.fensalor.mq.ast.AbstractNode;
import com.fensalor.mq.ast.AbstractNodeFactory;
import com.fensalor.mq.ast.Parser;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.selector.SelectorParser;
import com.fensalor.mq.util.StringUtils;

public class ASTBasedMessageSelectorParser implements SelectorParser<MessageSelector> {
	private final AbstractNodeFactory identifierFactory;

	public ASTBasedMessageSelectorParser(AbstractNodeFactory identifierFactory) {
		this.identifierFactory = identifierFactory;
	}

	public ASTBasedMessageSelectorParser() {
		this.identifierFactory = null;
	}

	@Override
	public MessageSelector parse(String expression) throws ParseException {
		// Empty input returns null here, while validate throws a ParseException for the same
		// input.
		if (StringUtils.isEmpty(expression)) {
			return null;
		}
		AbstractNode node = null;
		if (identifierFactory == null) {
			node = Parser.parse(expression);
		} else {
			node = Parser.parse(expression, identifierFactory);
		}
		return new MessageSelector(new ASTBasedMappedSelector(node), expression);
	}

	@Override
	public void validate(String expression) throws ParseException {
		if (StringUtils.isEmpty(expression)) {
			throw new ParseException("the expression must not be empty.");
		}
		AbstractNode node = null;
		if (identifierFactory == null) {
			node = Parser.parse(expression);
		} else {
			node = Parser.parse(expression, identifierFactory);
		}
		// Only validate calls check; parse returns a selector built from an unchecked tree.
		node.check();
	}

}
