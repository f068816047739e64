/*
 * Resource manager view that reports its resource type and sub type and adds typed config lookup
 * by name, config lists with an overload taking an all flag, and ObjectName lookup by name.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;

import java.util.List;

import javax.management.ObjectName;

public interface ResourceManagerAdaptorMBean<T extends ResourceConfig> extends ResourceManagerMBean {
    EnumType getSubType();

    ResourceType getResourceType();

    T getConfig(String name);

    List<T> getConfigs(boolean all);

    List<T> getConfigs();

    ObjectName getResource(String name);
}
