/*
 * Local queue management view fixed to ForwardQueueConfig that adds the remote router.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.ForwardQueueConfig;

public interface ManagedForwardQueueMBean extends ManagedLocalQueueMBean<ForwardQueueConfig> {
    /**获得目标MQRouter, 通常为ip:port**/
    String getRemoteRouter();
}
