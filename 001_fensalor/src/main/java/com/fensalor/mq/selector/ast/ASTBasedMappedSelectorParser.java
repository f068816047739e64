/*
 * Parses a selector expression into a tree and wraps it, together with its source text, in a
 * MappedSelector. A node factory is handed to the parser when one was supplied; otherwise the
 * parser's default overload is used.
 */
package com.fensalor.mq.selector.ast;

import com.fensalor.mq.Selectable;
import com.fensalor.mq.ast.AbstractNode;
import com.fensalor.mq.ast.AbstractNodeFactory;
import com.fensalor.mq.ast.Parser;
import com.fensalor.mq.selector.MappedSelector;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.selector.SelectorParser;
import com.fensalor.mq.util.StringUtils;

public class ASTBasedMappedSelectorParser<E extends Selectable> implements
		SelectorParser<MappedSelector<E>> {
	private final AbstractNodeFactory identifierFactory;

	public ASTBasedMappedSelectorParser(AbstractNodeFactory identifierFactory) {
		this.identifierFactory = identifierFactory;
	}

	public ASTBasedMappedSelectorParser() {
		this.identifierFactory = null;
	}

	@Override
	public MappedSelector<E> parse(String expression) throws ParseException {
		// An expression that StringUtils reports as empty yields null, not a selector and not an
		// exception.
		if (StringUtils.isEmpty(expression)) {
			return null;
		}
		AbstractNode node = null;
		if (identifierFactory == null) {
			node = Parser.parse(expression);
		} else {
			node = Parser.parse(expression, identifierFactory);
		}
		return new MappedSelector<E>(new ASTBasedMappedSelector(node),
				expression);
	}

	/**
	 * Accepts every expression without checking, so a bad expression only surfaces when parse is
	 * called.
	 */
	@Override
	public void validate(String expression) throws ParseException {
	}

}
