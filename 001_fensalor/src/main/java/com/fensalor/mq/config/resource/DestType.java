/*
 * Defines a closed set of destination kinds, Queue, Topic and File, as singletons that register
 * themselves in a static list when they are created. Lookup by name walks that list, and lookup by
 * byte code uses a switch over the three constants. The custom bounds and mask constants cover
 * codes from 0x40 up, and File's code 0x41 lies in that range.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DestType extends EnumType implements Serializable{
	
	private static final long serialVersionUID = 4933082220367225163L;
	/**
	 * Must be declared before Queue, Topic and File: static initializers run in textual order, and
	 * the constructor adds to this list, so declaring it later would leave it null when the
	 * constructor runs.
	 */
	private static final List<DestType> values = new ArrayList<DestType>();

	/**
	 * Queue type. 
	 */
	public static final byte DESTINATION_QUEUE = 0x00;

	/**
	 * Topic type.
	 */
	public static final byte DESTINATION_TOPIC = 0x01;

	/**
	 * Custom type lower bound.
	 */
	public static final byte DESTINATION_CUSTOM_MIN = 0x40;

	/**
	 * Custom type mask.
	 */
	public static final byte DESTINATION_CUSTOM_MASK = 0x1f;

	/**
	 * File type.
	 */
	public static final byte DESTINATION_FILE = 0x41;

	private final byte type;

	private DestType(byte type, String name) {
		super(name);
		this.type = type;
		values.add(this);
	}

	/**
	 * Matches on each instance's toString(); a null or unknown name matches nothing and throws
	 * IllegalArgumentException.
	 */
	public static DestType valueOf(String name) {
		for (DestType type : values) {
			if (type.toString().equals(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException(name + " is not a EnumType.");
	}

	public static DestType[] values() {
		// Returns a new array on each call, so callers cannot change the registered list through
		// it.
		return values.toArray(new DestType[values.size()]);
	}

	public static final DestType Queue = new DestType(DESTINATION_QUEUE,
			"Queue");
	
	public static final DestType Topic = new DestType(DESTINATION_TOPIC,
			"Topic");
	
	public static final DestType File = new DestType(DESTINATION_FILE, "File");

	public int getType() {
		return type;
	}

	public static DestType valueOf(byte type) {
		// Any other code, e.g. 0x40, throws IllegalArgumentException.
		switch (type) {
		case DESTINATION_QUEUE:
			return Queue;
		case DESTINATION_TOPIC:
			return Topic;
		case DESTINATION_FILE:
			return File;
		default:
			throw new IllegalArgumentException(
					"Unsupported DestType:" + type);
		}
	}

}
