/*
 * Defines the store types as an extensible enum: each private constructor call registers its
 * instance in a shared list, which valueOf searches by exact name and values copies out in
 * declaration order.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreProviderType extends EnumType implements Serializable {
	private static final long serialVersionUID = 7183409249370628624L;
	/**
	 * Declared above the constants so the list exists when their initialisers add to it; placed
	 * below them, the constructor would find it null.
	 */
	private static final List<StoreProviderType> values = new ArrayList<StoreProviderType>();

	private StoreProviderType(String s) {
		super(s);
		values.add(this);
	}

	public static StoreProviderType valueOf(String s) {
		for (StoreProviderType e : values) {
			if (e.toString().equals(s))
				return e;
		}

		// Matching is case-sensitive: "JDBC" returns JDBC while "jdbc" ends here.
		throw new IllegalArgumentException(s + " is not a EnumType.");
	}

	public static StoreProviderType[] values() {
		return values.toArray(new StoreProviderType[values.size()]);
	}

	public static final StoreProviderType DBM =  new StoreProviderType("DBM");
	public static final StoreProviderType Berkeley =  new StoreProviderType("Berkeley");
    public static final StoreProviderType Berkeley_4File =  new StoreProviderType("Berkeley_4File");
	public static final StoreProviderType DBM_4File =  new StoreProviderType("DBM_4File");
	/**基于DBMS的存储*/
	public static final StoreProviderType JDBC = new StoreProviderType("JDBC");
	public static final StoreProviderType Memory =  new StoreProviderType("Memory");
	public static final StoreProviderType ThirdParty =  new StoreProviderType("ThirdParty");
}
