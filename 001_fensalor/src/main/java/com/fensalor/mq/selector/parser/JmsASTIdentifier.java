package com.fensalor.mq.selector.parser;

import com.fensalor.mq.ast.ASTIdentifier;
import com.fensalor.mq.message.JmsExtentedProperties;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.selector.ParseException;

import java.util.Map;

/**
 * Identifier node that resolves its name as a key in a message's property map.
 */
public class JmsASTIdentifier extends ASTIdentifier implements JmsExtentedProperties {

	/**
	 * The id argument is ignored.
	 */
	public JmsASTIdentifier(int id) {
		super();
	}

	/**
	 * Looks up the value of this identifier in the message or map.
	 * 
	 * @param msg The message or property map
	 * @return The value, or null if not found.
	 */
	@Override
	public Object eval(Object msg) {
		String name = getName();
		// A WireMessage is converted with toMap on every evaluation; any other object except a Map
		// yields null.
		if (msg instanceof WireMessage) {
			WireMessage message = (WireMessage) msg;
			return getFromMap(message.toMap(), name);
		} else if (msg instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) msg;
			return this.getFromMap(map, name);
		}
		return null;
	}

	private Object getFromMap(Map<String, Object> mp, String name) {
		// A null map returns null, the same result as a missing key.
		if (mp == null) {
			return mp;
		}
		return mp.get(name);
	}

	/**
	 * Performs no checking.
	 * 
	 * @return Always null.
	 */
	@Override
	public Object check() throws ParseException {
		return null;
	}

}
