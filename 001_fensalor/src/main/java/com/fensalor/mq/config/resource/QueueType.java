/*
 * A fixed set of named queue kinds, built as a class with static constants. During class
 * initialization, each constant's constructor adds it to a shared registry in declaration order,
 * and valueOf and values both read from that registry.
 */
package com.fensalor.mq.config.resource;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Title: MQ
 * Description: A class represents the queue type.
 */
public class QueueType extends EnumType implements Serializable {
	private static final long serialVersionUID = -4755460190215572013L;
	/**
	 * This list must be declared above the constants. Static initializers run in textual order, so
	 * the constructors would otherwise add to a null list.
	 */
	private static final List<QueueType> values = new ArrayList<QueueType>();
	
	private QueueType(String name) {
		super(name);
		values.add(this);
	}

	/**
	 * This is a linear search that compares s with each registered type's toString(). A null or
	 * unknown s throws IllegalArgumentException.
	 */
	public static QueueType valueOf(String s) {
		for (QueueType type : values) {
			if (type.toString().equals(s)) {
				return type;
			}
		}
		throw new IllegalArgumentException(s + " is not a EnumType.");
	}
	/**
	 * A fresh array is returned on each call, so changes a caller makes to it never affect the
	 * registry.
	 */
	public static QueueType[] values() {
		return values.toArray(new QueueType[values.size()]);
	}
	
	public static final QueueType Local=new QueueType("Local");
	public static final QueueType Remote=new QueueType("Remote");
	public static final QueueType Template=new QueueType("Template");
	public static final QueueType Temporary=new QueueType("Temporary");	
	public static final QueueType Forward=new QueueType("Forward");
	public static final QueueType DeadLetter=new QueueType("DeadLetter");
	public static final QueueType Dynamic=new QueueType("Dynamic");
	public static final QueueType Subscriber=new QueueType("Subscriber");
	public static final QueueType TemporarySubscriber=new QueueType("TemporarySubscriber");
	public static final QueueType ClusterTransmit=new QueueType("ClusterTransmit");
}
