/*
 * Generic management interface for named file pools of a single pool type, parameterized by the
 * config class C. Queries return pool names, JMX object names, a count, membership and configs.
 * createFilePool returns the new pool's object name. Removing, stopping and starting a pool all
 * identify it by the same config object.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.manager.MQManagerMBean;

import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

public interface FilePoolManagerMBean<C extends FilePoolConfig> extends MQManagerMBean{
	public PoolType getPoolType();
	
	public ObjectName getProviderName();
	
	public Set<ObjectName> getFilePoolNames();
	
	public Set<String> listFilePools();

	public boolean isFilePoolContains(String name);

	public int getFilePoolCount();
	
	public C getFilePoolConfig(String name);
    
    public List<C> getFilePoolConfigs();
	
	
	public ObjectName createFilePool(C config) throws Exception;
	
	public void removeFilePool(C config) throws Exception;
	
	public void stopFilePool(C config);
	
	public void startFilePool(C config);
	
}
