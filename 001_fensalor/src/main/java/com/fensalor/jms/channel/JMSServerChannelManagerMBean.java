/*
 * JMX management interface for the manager of JMS server channels: a config file path, lookup of a
 * channel's ObjectName by name, and snapshots of all channels.
 */
package com.fensalor.jms.channel;

import com.fensalor.mq.channel.ChannelManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;

import javax.management.ObjectName;

public interface JMSServerChannelManagerMBean extends ChannelManagerMBean {
    public static final String SERVICE_NAME = "JMSServerChannelManager";

    /**
     * Built once, when the interface is initialized, from the Manager type and SERVICE_NAME.
     */
    static final ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);

    public void setConfigFile(String file);

    public String getConfigFile();

    public ObjectName getObjectName(String name);

    public List<JMSServerChannelSnapshot> getServerChannels();

}
