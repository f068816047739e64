package com.fensalor.mq.ast;

import com.fensalor.mq.selector.ParseException;

import java.util.Map;

/**
 * An identifier of a selector: by default the value of that key in a property map.
 */
public class ASTIdentifier extends AbstractNode {

	String name;

	public ASTIdentifier() {
	}

	public String getName() {
		return name;
	}

	@Override
	public Object eval(Object msg) {
		// Any msg that is not a Map, and a missing key, gives null, which the operators read as
		// unknown.
		return msg instanceof Map ? ((Map<?, ?>) msg).get(name) : null;
	}

	@Override
	public Object check() throws ParseException {
		return null;
	}
}
