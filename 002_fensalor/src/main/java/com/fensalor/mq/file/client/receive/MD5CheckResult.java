/*
 * Closed set of MD5 check outcomes in the typesafe-enum style: each constant registers itself in a
 * static list that backs valueOf and values.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MD5CheckResult extends EnumType implements Serializable {	
	private static final long serialVersionUID = -6481151816309652014L;

	/**
	 * Must stay above the constants: static fields initialize in source order, and each
	 * constructor adds to this list.
	 */
	private static final List<MD5CheckResult> values = new ArrayList<MD5CheckResult>();

	private MD5CheckResult(String name) {
		super(name);
		values.add(this);
	}

	/**
	 * Matches name against each constant's toString in declaration order; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static MD5CheckResult valueOf(String name) {
		for (MD5CheckResult value : values) {
			if (value.toString().equals(name))
				return value;
		}
		throw new IllegalArgumentException(name + " is not a EnumType.");
	}

	public static MD5CheckResult[] values() {
		return values.toArray(new MD5CheckResult[values.size()]);
	}

	
	public static final MD5CheckResult nocheck = new MD5CheckResult("nocheck");

	public static final MD5CheckResult passed = new MD5CheckResult("passed");
	
	public static final MD5CheckResult noPassed = new MD5CheckResult("noPassed");

	public static final MD5CheckResult noMd5 = new MD5CheckResult("noMd5");
	

}
