/*
 * MQMicroContainerImpl.start() creates this by class name through MBeanServer.instantiate, so an
 * implementation needs a public no-argument constructor. start() calls setMQMicroContainer before
 * build() and discards the instance if build() fails.
 */
package com.fensalor.mq.container;

import com.fensalor.mq.mbeans.JMXNodeMBean;

import javax.management.ObjectName;

public interface MXArchitecture {
    public void setMQMicroContainer(MQMicroContainer container);

    public boolean builded();

    public void build() throws MQContainerException;

    JMXNodeMBean getMQTypeNode(String nickName);
    JMXNodeMBean getResourceTypeNode(String nickName);

    JMXNodeMBean getQueueTypeNode(String nickName);

    JMXNodeMBean getTopicTypeNode(String nickName);

    public ObjectName getMQRoot();

    public JMXNodeMBean getQueue();

    public JMXNodeMBean getTopic();

    public JMXNodeMBean getRoot();
}
