/*
 * Provides a fixed set of linker kinds, built like an enum on EnumType: each constant registers
 * itself in a static list that valueOf searches and values copies.
 */
package com.fensalor.mq.config.linker;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkerType extends EnumType implements Serializable {

	private static final long serialVersionUID = 5524991576074320191L;

	private LinkerType(String name) {
		super(name);
		// Registration happens in the constructor, so every constant declared below joins the list
		// without a separate step.
		values.add(this);
	}

	public static LinkerType valueOf(String name) {
		for (LinkerType value : values) {
			// The match is exact and case-sensitive against toString(): valueOf("LinkAcceptor")
			// finds the constant, while "linkacceptor" falls through to the exception.
			if (value.toString().equals(name)) {
				return value;
			}
		}
		throw new IllegalArgumentException(name + " is not a EnumType.");
	}

	public static LinkerType[] values() {
		// Returns a new array each time, so callers cannot alter the registry through it.
		return values.toArray(new LinkerType[values.size()]);
	}

	/**
	 * Static fields initialize in textual order, so this list has to stay above the constants; if
	 * it moved below them, the constructors would call add on a null list.
	 */
	private static final List<LinkerType> values = new ArrayList<LinkerType>();

	public static final LinkerType LinkActivator = new LinkerType("LinkActivator");

	public static final LinkerType LinkAcceptor = new LinkerType("LinkAcceptor");

}
