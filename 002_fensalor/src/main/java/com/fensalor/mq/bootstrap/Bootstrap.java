package com.fensalor.mq.bootstrap;

import javax.management.ObjectName;

/**
 * What the MQ container asks of the service that boots it: the classes to build and the boot
 * service's own name, which the registry reports as its parent.
 */
public interface Bootstrap {

	/** Class name of the MXArchitecture the container instantiates. */
	String getMXArchitectureClassName();

	/** Class name of the MQRegistry the container instantiates. */
	String getMQRegistryClassName();

	/** Object name of the boot service. */
	ObjectName objectName();
}
