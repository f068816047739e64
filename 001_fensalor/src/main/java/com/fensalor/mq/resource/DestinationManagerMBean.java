/*
 * Management interface for destinations that adds nothing to ResourceManagerMBean.
 */
package com.fensalor.mq.resource;

public interface DestinationManagerMBean extends ResourceManagerMBean{

}
