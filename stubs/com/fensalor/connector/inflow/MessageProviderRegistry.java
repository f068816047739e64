// Stand-in for the host application server's class com.fensalor.connector.inflow.MessageProviderRegistry:
// the server's message providers by id, where the container finds the one a message-driven bean names.
package com.fensalor.connector.inflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageProviderRegistry {
    private static final MessageProviderRegistry INSTANCE = new MessageProviderRegistry();

    private final Map<String, MessageProviderSupport> providers = new ConcurrentHashMap<>();

    private MessageProviderRegistry() {
    }

    public static MessageProviderRegistry getInstance() {
        return INSTANCE;
    }

    public void registerMessageProvider(String id, MessageProviderSupport provider) {
        providers.put(id, provider);
    }

    public void unregisterMessageProvider(String id) {
        providers.remove(id);
    }

    public MessageProviderSupport getMessageProvider(String id) {
        return providers.get(id);
    }
}
