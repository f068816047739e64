/*
 * Contract for a configuration entry keyed by type and name that can validate itself, list its
 * attributes and absorb another entry.
 */
package com.fensalor.mq.config.base;

import java.io.Serializable;
import java.util.Map;

public interface BaseConfig extends Serializable,Cloneable {
	Object getType();

	String getName();
	
	void validate() throws Exception;

	Map<String ,Object> toAttributeList();
	
	/**
	 * 
	 * @param cfg 需要合并的对象
	 * @throws IllegalArgumentException 当两个对象无法合并时，抛出该异常
	 */
	void mergeToMe(BaseConfig cfg) throws IllegalArgumentException;
}
