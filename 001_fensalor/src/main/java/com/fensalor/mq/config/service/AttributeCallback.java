package com.fensalor.mq.config.service;

import java.util.Map;

/**
 * Callback for MQ Service.
 *
 */
public interface AttributeCallback {
    /**
     * Called at save time; the returned map holds attribute names and their values as text, to be
     * written back for this config.
     */
    public Map<String, String> getAttributes(MQServiceConfig mqConfig);
}
