/*
 * Defines the named topic types as static constants, each added to a shared list by the private
 * constructor. valueOf and values look them up in that list, in the same way as ResourceType.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The type of the topic.
 */
public class TopicType extends EnumType implements Serializable {
	
	private static final long serialVersionUID = -2996787414771138922L;

	/**
	 * Must stay above the constants: they add themselves here during class initialization, and a
	 * later declaration would still be null then.
	 */
	private static final List<TopicType> values = new ArrayList<TopicType>();
	
	private TopicType(String name) {
		super(name);
		values.add(this);
	}
	
	/**
	 * An unknown name throws IllegalArgumentException rather than returning null.
	 */
	public static TopicType valueOf(String name) {
		for(TopicType keyType : values) {
			if(keyType.toString().equals(name))
				return keyType;
		}
		throw new IllegalArgumentException(name + " is not a EnumType.");
	}
	
	public static TopicType[] values() {
		return values.toArray(new TopicType[values.size()]);
	}
	
	/**
	 * Local publisher type.
	 */
	public static final TopicType Publisher = new TopicType("Publisher");

	public static final TopicType TemporaryPublisher = new TopicType("TemporaryPublisher");

}
