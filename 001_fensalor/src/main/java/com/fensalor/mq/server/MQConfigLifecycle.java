/*
 * Contract for managing a set of service entries: parse them, create and register their objects,
 * start, stop and unregister them in list or reverse order, and add or remove single entries while
 * tracking whether the configuration changed.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.config.Constructable;
import com.fensalor.mq.config.Convertible;
import com.fensalor.mq.config.service.MQServiceConfig;

import java.util.List;

import javax.management.ObjectInstance;

public interface MQConfigLifecycle {
	public int parse() throws Exception;

	public List<MQServiceConfig> getConfigs();

	public void startUpdate();

	public boolean isConfigChanged();

	public void stopUpdate();

	/**
	 * In the default implementation, install decides whether the entry's object is also built and
	 * registered; null is returned when it is not.
	 */
	public ObjectInstance addConfig(MQServiceConfig config, boolean install)
			throws Exception;

	public ObjectInstance create(Convertible convertible, boolean addToConfig, boolean strict, boolean invokeStart)
			throws Exception;
	
	public ObjectInstance create(Constructable constructable, boolean addToConfig, boolean strict, boolean invokeStart)
			throws Exception;

	public List<ObjectInstance> createAndRegister() throws Exception;

	public void unregister(boolean reverse) throws Exception;

	public void stop(boolean reverse) throws Exception;

	public void start() throws Exception;
	
	public boolean removeConfig(MQServiceConfig config, boolean invokeRemove,boolean unregister) throws Exception;

	public boolean removeConfig(String name, boolean invokeRemove,boolean unregister) throws Exception;
	
	public boolean removeConfig(String name,boolean unregisterFirst) throws Exception;

	public void release();
}
