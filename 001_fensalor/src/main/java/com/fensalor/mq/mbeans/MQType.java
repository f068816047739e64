/*
 * Fixed set of named values for the type key in MBean names, with lookup by text and a list of all
 * values. Each private constructor call registers its instance in a static list, so values() and
 * valueOf see exactly the constants declared below, in declaration order.
 */
package com.fensalor.mq.mbeans;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MQType extends EnumType implements Serializable{
	private static final long serialVersionUID = -3262699283071866875L;
	/**
	 * Must stay above the constants: static fields initialize in text order, and the constructor
	 * adds to this list.
	 */
	private static final List<MQType> values = new ArrayList<MQType>();
	private MQType(final String type) {
		super(type);
		values.add(this);
	}

	/**
	 * Linear scan by text; unknown or null input returns null.
	 */
	public static MQType valueOf(String type){
		for(MQType value : values){
			if(value.toString().equals(type))return value;
		}
		return null;
	}
	public static MQType[] values(){
		return values.toArray(new MQType[values.size()]);
	}
	public static final MQType Resource = new MQType("Resource");
	public static final MQType SystemResource = new MQType("SystemResource");
	public static final MQType Linker = new MQType("Linker");
	public static final MQType StoreProvider = new MQType("StoreProvider");
	public static final MQType Channel = new MQType("Channel");
	public static final MQType JMSConnection = new MQType("JMSConnection");
	public static final MQType RoutingConnector = new MQType("RoutingConnector");
	public static final MQType Bridge = new MQType("Bridge");
	public static final MQType Module = new MQType("Module");
	public static final MQType Manager = new MQType("Manager");
	public static final MQType MQService = new MQType("MQService");
	
}
