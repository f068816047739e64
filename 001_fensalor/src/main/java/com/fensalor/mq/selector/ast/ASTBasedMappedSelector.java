/*
 * Adapts a parsed expression tree into a selector over property maps: a map is selected only when
 * evaluating the tree on it yields Boolean true, and any exception during evaluation counts as not
 * selected.
 */
package com.fensalor.mq.selector.ast;

import com.fensalor.mq.ast.AbstractNode;
import com.fensalor.mq.selector.Selector;

import java.util.Map;

public class ASTBasedMappedSelector implements Selector<Map<String, Object>> {

	private final AbstractNode node;

	public ASTBasedMappedSelector(AbstractNode node) {
		this.node = node;
	}

	@Override
	public boolean isSelected(Map<String, Object> t) {
		try {
			Object o = node.eval(t);
			if (o instanceof Boolean && (Boolean) o) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
