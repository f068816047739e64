/*
 * Intrusive list node holding its owner, its neighbours and its containing set.
 */
package com.fensalor.mq.remote.util;

public class LinkedEntry<T> {
	LinkedSet<T> set;
	LinkedEntry<T> prev;
	LinkedEntry<T> next;
	public final T owner;

	public LinkedEntry(T owner) {
		super();
		this.owner = owner;
	}
}
