/*
 * Management interface for the file transport service. It exposes the names of two store
 * providers, one for admin data and one for file transport data, as read-write string attributes.
 * It also fixes the service's JMX object name under the service type.
 */
package com.fensalor.mq.file.server;

import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServiceMBean;

import javax.management.ObjectName;

public interface FileTransportServiceMBean extends MQServiceMBean {
	
	public static final String SERVICE_NAME = "FileTransport";
	public static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.MQService, SERVICE_NAME);

	public String getAdminStoreProviderName();

	public void setAdminStoreProviderName(String adminStoreProviderName);

	public String getFileTransportStoreProviderName();

	public void setFileTransportStoreProviderName(
			String fileTransportStoreProviderName);
	
}
