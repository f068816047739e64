/*
 * Accepts system-level template queues, either as a dedicated TemplateQueueConfig or as a plain
 * QueueConfig whose queue type is Template.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.QueueConfig;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.TemplateQueueConfig;
import com.fensalor.mq.mbeans.MQType;

public class SystemTemplateQueueFilter implements ResourceFilter {

    public boolean accept(ResourceConfig resourceConfig) {
        // Calling equals on the constant means a QueueConfig with a null queue type is rejected
        // rather than throwing.
        return resourceConfig.getMQType().equals(MQType.SystemResource)
               && (resourceConfig instanceof TemplateQueueConfig || (resourceConfig instanceof QueueConfig && QueueType.Template.equals(((QueueConfig)resourceConfig).getQueueType())));
    }
}
