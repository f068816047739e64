/*
 * Management contract for the resource manager: adding, creating, starting, stopping, restarting
 * and removing resource configs, looking them up by type, name or filter, and counting them. The
 * constants give its service name, its ObjectName, and ObjectName patterns and query expressions
 * for all queues and all topics, built by MBeanUtils when the interface is initialised.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.QueryExp;

public interface ResourceManagerMBean extends MQManagerMBean {
    String SERVICE_NAME = "MQResourceManager";
    ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, "MQResourceManager");
    ObjectName OBJECT_NAME_PATTERN_4QUEUE = MBeanUtils.createResourcePattern((MQType)null, ResourceType.Queue);
    QueryExp QueryAllQueue = MBeanUtils.getQueryExp4MessageQueue(ResourceType.Queue);
    ObjectName OBJECT_NAME_PATTERN_4TOPIC = MBeanUtils.createResourcePattern((MQType)null, ResourceType.Topic);
    QueryExp QueryAllTopic = MBeanUtils.getQueryExp4MessageQueue(ResourceType.Topic);

    String getResourceFile();

    void setResourceFile(String resourceFile);

    void addResource(ResourceConfig config);

    /**
     * Unlike addResource, createResource returns an ObjectName and may throw.
     */
    ObjectName createResource(ResourceConfig config) throws Exception;

    void startResource(ResourceConfig config) throws Exception;

    void stopResource(ResourceConfig config) throws Exception;

    void restartResource(ResourceConfig config) throws Exception;

    void removeResource(ResourceConfig config) throws Exception;

    void removeResources(ResourceType type) throws Exception;

    void removeResource(ResourceType type, String name) throws Exception;

    /**
     * Nested map keyed first by an Object and then by a String name; the one-argument overload
     * returns the inner shape for a single type.
     */
    Map<Object, Map<String, ResourceConfig>> getResources();

    Map<String, ResourceConfig> getResources(ResourceType type);

    ResourceConfig getResource(ResourceType type, String name);

    ObjectName getResource(String name);

    <T extends ResourceConfig> T viewResource(T config);

    int getResourceCount();

    int getSystemResourceCount();

    <T extends ResourceConfig> List<T> listResource(ResourceType type) throws Exception;

    List<ResourceConfig> listResource(ResourceFilter filter);

    /**
     * The only lookup that combines type, sub type, name and a Boolean option; it returns an array
     * of ObjectName.
     */
    ObjectName[] getResources(ResourceType type, EnumType subType, String name, Boolean option);
}
