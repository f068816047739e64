/*
 * A marker management interface for MQ services; it adds no members to MQManagedObjectMBean.
 */
package com.fensalor.mq.server;

import com.fensalor.mq.manager.MQManagedObjectMBean;

public interface MQServiceMBean extends MQManagedObjectMBean {

}
