/*
 * Management interface for the transaction log provider service, fixing its service name and the
 * JMX object name that Service.createServiceName derives from it.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.server.MQServiceMBean;
import com.fensalor.service.Service;

import javax.management.ObjectName;

public interface TransactionLoggerProviderMBean extends MQServiceMBean {

    public static final String SERVICE_NAME = "TransactionLogProvider";

    public static final ObjectName OBJECT_NAME = Service.createServiceName(SERVICE_NAME);
}
