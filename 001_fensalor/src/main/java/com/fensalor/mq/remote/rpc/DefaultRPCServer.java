/*
 * Server side bound to one interface that hands out a single fixed home instance, whatever
 * properties arrive, using by default the class loader of that instance's class.
 */
package com.fensalor.mq.remote.rpc;

import java.util.Properties;

public class DefaultRPCServer<T>
    extends RPCServer<T>
{
    protected final T homeInstance;

    public DefaultRPCServer(Class<T> cls, T homeInstance, ClassLoader loader) {
        super(cls.getName(), loader);
        this.homeInstance = homeInstance;
    }

    public DefaultRPCServer(Class<T> cls, T homeInstance) {
        this(cls, homeInstance, homeInstance.getClass().getClassLoader());
    }

    /**
     * The properties are ignored, so every caller receives the same homeInstance.
     */
    protected T getHomeInstance(Properties props) throws Exception {
        return homeInstance;
    }
}
