/*
 * Singleton factory that parses a URI-style policy string into properties and builds the policy
 * named by its name key. Only the default name is recognised; any other name, or a missing one,
 * throws.
 */
package com.fensalor.mq.queue.policy;

import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.util.StringUtils;

import java.util.Map;

public class EQPolicyFactory {
    private static final String KEY_POLICY_NAME = "name";
    private static final EQPolicyFactory instance = new EQPolicyFactory();

    private EQPolicyFactory() {
    }

    public static EQPolicyFactory getInstance() {
        return instance;
    }

    public EQPolicy createEQPolicy(String queuePolicy, MessageQueue queue) throws Exception {
        Map<String, String> properties = StringUtils.parseUri(queuePolicy);
        String name = properties.get(KEY_POLICY_NAME);
        // The whole property map is passed on, so the policy reads its own keys such as blocking
        // and handle.
        if (DefaultEQPolicy.NAME.equals(name))
            return new DefaultEQPolicy(properties, queue);
        else
            throw new Exception("Failed to find the policy:" + name);
    }
}
