package com.fensalor.mq.bootstrap.fensalor;

import com.fensalor.mq.bootstrap.Bootstrap;
import com.fensalor.service.Service;

import javax.management.ObjectName;

/**
 * Management interface of the service that boots the MQ inside the host server.
 */
public interface MQBootstrapServiceMBean extends Bootstrap {

	/**
	 * The boot service's name, built by Service.createServiceName from the short name
	 * "MQBootstrapService"; it is the name that objectName reports.
	 */
	public static final ObjectName OBJECT_NAME = Service.createServiceName("MQBootstrapService");

	public String getMQServiceFile();

	public void setRouterName(String routerName);

	public String getRouterName();

	public boolean isBootstrapSync();

	public void setBootstrapSync(boolean bootstrapSync);

	/** Name of the locker's current state. */
	public String getLockState();

	/** Stops the container, releases the lock, waits the given time before locking again, then starts. */
	public void suspendLock(int i) throws Exception;
}
