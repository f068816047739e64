/*
 * A closed set of file pool kinds, Local and Remote, each registered in a static list as it is
 * built. valueOf looks a kind up by its text, and values returns the registered kinds as an array
 * in declaration order.
 */
package com.fensalor.mq.config.file;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用来标识file pool的类型
 */
public class PoolType extends EnumType implements Serializable{

	private static final long serialVersionUID = 9126960721438854778L;
	
	/**
	 * Must be declared above Local and Remote. Static fields are initialised in textual order, and
	 * the constructor adds to this list, so it would still be null if the constants came first.
	 */
	private static final List<PoolType> values = new ArrayList<PoolType>();
    
    private PoolType(String s) {
    	super(s);
        values.add(this);
    }

    /**
     * Compares each kind's toString with the argument, so "Local" returns Local. Anything else,
     * including a different case such as "local", throws IllegalArgumentException.
     */
    public static PoolType valueOf(String s) {
        for(PoolType t:values) if(t.toString().equals(s)) return t;
        throw new IllegalArgumentException(s+" is not a EnumType.");
    }

    public static PoolType[] values() {
        return values.toArray(new PoolType[values.size()]);
    }

    
    /** 本地file pool  */
    public static final PoolType Local = new PoolType("Local");
    /** 远程file pool  */
    public static final PoolType Remote = new PoolType("Remote");
}
