/*
 * Management interface exposing a single read-write string attribute named Depends.
 */
package com.fensalor.mq.module;

public interface MQModuleMBean{

	public void setDepends(String depends);
	public String getDepends();

}
