/*
 * Fixed set of message actions as EnumType constants, each with a byte id and a name. Constructing
 * a constant appends it to the static list, which valueOf(String) scans and values() copies.
 * valueOf(byte) maps ids 0 to 3 straight to their constants and any other id, including -1, to
 * UNKNOW.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息的动作类型
 * 
 */
public class Action extends EnumType implements Serializable {

	private static final long serialVersionUID = -5817699660864688891L;

	// must be initialized before the constants below, which register themselves here
	private static final List<Action> values = new ArrayList<Action>();

	public static final Action PUT = new Action((byte)0, "PUT");
	public static final Action GET = new Action((byte)1, "GET");
	public static final Action REMOVE = new Action((byte)2, "REMOVE");
	public static final Action BROWSE = new Action((byte)3, "BROWSE");
	public static final Action UNKNOW = new Action((byte)-1, "UNKNOW");

	/**
	 * valueOf(byte) does not read this field, so its switch must be kept in step with the ids
	 * given to the constants.
	 */
	byte id;

	private Action(byte id, String name) {
		super(name);
		this.id = id;
		values.add(this);
	}

	public static Action valueOf(String name) {
		for (Action type : values) {
			if (type.toString().equals(name)) {
				return type;
			}
		}

		throw new IllegalArgumentException(name + " is not a EnumType.");
	}

	public static Action[] values() {
		return values.toArray(new Action[values.size()]);
	}

	static Action valueOf(byte id) {
		switch (id) {
		case (byte)0:
			return PUT;
		case (byte)1:
			return GET;
		case (byte)2:
			return REMOVE;
		case (byte)3:
			return BROWSE;
		}

		return UNKNOW;
	}
}
