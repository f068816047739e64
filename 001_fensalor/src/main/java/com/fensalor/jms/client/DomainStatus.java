/*
 * Enum-like status type whose constants carry an integer code from -3 to 2 and register
 * themselves, in declaration order, in a static list that backs values() and valueOf().
 */
package com.fensalor.jms.client;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 0停止 1:启动中... 2:已启动
 */
 public class DomainStatus extends EnumType implements Serializable {
	private static final long serialVersionUID = 8378565485640981170L;
	/**
	 * Declared before the constants, so the list exists when each constructor adds itself.
	 */
	private static final List<DomainStatus> values=new ArrayList<DomainStatus>();

	public static final DomainStatus UNKNOW = new DomainStatus(-3,"UNKNOW");
	public static final DomainStatus TIMEOUT = new DomainStatus(-2,"TIMEOUT");
	public static final DomainStatus ERROR  = new DomainStatus(-1, "ERROR");

	public static final DomainStatus STOPED = new DomainStatus(0,"STOPED");
	public static final DomainStatus RUNNING = new DomainStatus(2,"RUNNING");
	public static final DomainStatus PENDING = new DomainStatus(1,"PENDING");
	
	private int code;
	
	private DomainStatus(int code,String name){
		super(name);
		this.code=code;
		values.add(this);
	}
	/**
	 * Null or empty input gives UNKNOW, text containing lowercase "running" gives RUNNING, and
	 * anything else gives PENDING.
	 */
	public static DomainStatus of(String jmxStatusStr){
		if (jmxStatusStr == null || jmxStatusStr.length()==0){
			return UNKNOW;
		}
		if (jmxStatusStr.indexOf("running") != -1){
			return RUNNING;
		}
		return PENDING;
	}
	
	public int getCode() {
		return code;
	}

	/**
	 * Throws IllegalArgumentException when no registered constant's toString() equals the string.
	 */
	public static DomainStatus valueOf(String str){
		for(DomainStatus v:values){
			if(v.toString().equals(str))
				return v;
		}
		throw new IllegalArgumentException(str+" is not a EnumType.");
	}
	public static DomainStatus[] values(){
		return values.toArray(new DomainStatus[values.size()]);
	}

}
