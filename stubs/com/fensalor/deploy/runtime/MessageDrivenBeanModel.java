// Stand-in for the host application server's class com.fensalor.deploy.runtime.MessageDrivenBeanModel:
// the deployed description of a message-driven bean, here its activation config properties.
package com.fensalor.deploy.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessageDrivenBeanModel {
    private final Map<String, String> activationConfigProperties;

    public MessageDrivenBeanModel(Map<String, String> activationConfigProperties) {
        this.activationConfigProperties = Collections.unmodifiableMap(new LinkedHashMap<>(activationConfigProperties));
    }

    public Map<String, String> getActivationConfigProperties() {
        return activationConfigProperties;
    }
}
