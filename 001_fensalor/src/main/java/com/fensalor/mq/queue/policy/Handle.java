/*
 * Fixed set of overflow actions for the enqueue policy, built on EnumType, with lookup by name.
 */
package com.fensalor.mq.queue.policy;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Handle extends EnumType implements Serializable {
	private static final long serialVersionUID = -8739613916361173548L;
	
	/**
	 * Must be declared before the constants below. Static fields initialise in order and each
	 * constructor adds itself to this list, so a list declared later would still be null when the
	 * constants are created.
	 */
	private static final List<Handle> values = new ArrayList<Handle>();
	private Handle(String name) {
		super(name);
		values.add(this);
	}
    public static Handle valueOf(String name) {
        // Lookup is a linear scan comparing toString with the given name. A null or unknown name
        // throws IllegalArgumentException.
        for (Handle t : Handle.values()) {
            if (t.toString().equals(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException(name + " is not a EnumType.");
    }
    /**
     * Return the enum types.
     * 
     * @return the enum types.
     */
    public static Handle[] values() {
        return values.toArray(new Handle[values.size()]);
    }
	public static final Handle ThrowEx = new Handle("ThrowEx");
	public static final Handle Discard = new Handle("Discard");
	public static final Handle Push = new Handle("Push");
}
