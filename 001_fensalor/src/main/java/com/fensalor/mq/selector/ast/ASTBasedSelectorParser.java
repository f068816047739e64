/*
 * Parses an expression with the parser's default overload, without any node factory, and returns
 * the bare map selector. validate rejects empty input with a ParseException and then calls check
 * on the parsed tree.
 */
package com.fensalor.mq.selector.ast;

import com.fensalor.mq.ast.AbstractNode;
import com.fensalor.mq.ast.Parser;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.selector.SelectorParser;
import com.fensalor.mq.util.StringUtils;

public class ASTBasedSelectorParser implements SelectorParser<ASTBasedMappedSelector> {

	@Override
	public ASTBasedMappedSelector parse(String expression) throws ParseException {
		if (StringUtils.isEmpty(expression)) {
			// Empty input yields null rather than an exception.
			return null;
		}
		AbstractNode node = Parser.parse(expression);
		return new ASTBasedMappedSelector(node);
	}

	@Override
	public void validate(String expression) throws ParseException {
		if (StringUtils.isEmpty(expression)) {
			throw new ParseException("the expression must not be empty.");
		}
		AbstractNode node = Parser.parse(expression);
		node.check();
	}
}
