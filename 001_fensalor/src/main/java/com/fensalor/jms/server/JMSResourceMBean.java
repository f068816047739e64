/*
 * Management contract exposing a connection factory's settings as getter/setter pairs on top of
 * ManagedResourceMBean, typed by a ConnectionFactoryConfig subtype. Only the signatures are
 * declared here, so each attribute's storage, defaults and validation belong to whichever class
 * implements it.
 */
package com.fensalor.jms.server;

import com.fensalor.mq.config.resource.ConnectionFactoryConfig;
import com.fensalor.mq.resource.ManagedResourceMBean;

public interface JMSResourceMBean<T extends ConnectionFactoryConfig>
        extends ManagedResourceMBean<T> {

    String getServerName();
    void setServerName(String name);

    int getServerPort();
    void setServerPort(int port);

    /**
     * Boolean attributes use the get prefix rather than is, so the attribute names derived from
     * them are Secure and Anonymous.
     */
    boolean getSecure();
    void setSecure(boolean secure);

    boolean getAnonymous();
    void setAnonymous(boolean anonymous);

    String getUserName();
    void setUserName(String name);

    String getPassword();
    void setPassword(String password);

    String getClientID();
    void setClientID(String id);

    int getDefaultDeliveryMode();
    void setDefaultDeliveryMode(int mode);

    int getDefaultPriority();
    void setDefaultPriority(int priority);

    long getDefaultTimeToLive();
    void setDefaultTimeToLive(long ttl);

    int getIdleTimeout();
    void setIdleTimeout(int n);

    /**
     * Wait times, idle timeout and pool sizes are plain ints; no units or bounds are declared
     * here.
     */
    int getMinWaitTime();
    void setMinWaitTime(int n);

    int getMaxWaitTime();
    void setMaxWaitTime(int n);

    int getMinFreePoolSize();
    void setMinFreePoolSize(int n);

    int getMaxFreePoolSize();
    void setMaxFreePoolSize(int n);

    int getMaxPoolSize();
    void setMaxPoolSize(int n);
    
    String getServerChannel();
    void setServerChannel(String serverChannel);
    
    void setMaxMessageSize(int maxMessageSize);
    int getMaxMessageSize(); 
    
    String getCheckSumAlg();
    void setCheckSumAlg(String checkSumAlg);
}
