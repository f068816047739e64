/*
 * Defines a fixed set of named resource types as static constants. Each one registers itself in a
 * shared list through the private constructor, which valueOf and values then search.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The basic resource type enum that defines all resource management types.
 */
public class ResourceType extends EnumType implements Serializable {

	private static final long serialVersionUID = -1308855398488359723L;
	
	/**
	 * Declared before the constants below because static initializers run in textual order; placed
	 * after them, it would still be null when their constructors call add.
	 */
	private static final List<ResourceType> values = new ArrayList<ResourceType>();
	
	private ResourceType(String name) {
		super(name);
		values.add(this);
	}
	
	/**
	 * Linear search comparing each constant's toString with the name; an unmatched name throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static ResourceType valueOf(String name) {
		for(ResourceType keyType : values) {
			if(keyType.toString().equals(name))
				return keyType;
		}
		throw new IllegalArgumentException(name + " is not a EnumType.");
	}
	
	public static ResourceType[] values() {
		return values.toArray(new ResourceType[values.size()]);
	}

	public final static ResourceType Queue = new ResourceType("Queue");
	public final static ResourceType Topic = new ResourceType("Topic");
	public final static ResourceType ConnectionFactory = new ResourceType("ConnectionFactory");
	public final static ResourceType FilePool = new ResourceType("FilePool");

}
