/*
 * Accepts a resource config only when its MQ type is SystemResource and the config is a
 * DeadLetterQueueConfig; everything else is rejected.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.DeadLetterQueueConfig;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.mbeans.MQType;

public class SystemDeadLetterQueueFilter implements ResourceFilter {

    public boolean accept(ResourceConfig resourceConfig) {
        return resourceConfig.getMQType().equals(MQType.SystemResource) && (resourceConfig instanceof DeadLetterQueueConfig);
    }
}
