/*
 * Base for server-side protocols whose subclasses supply the home object for each set of
 * properties.
 */
package com.fensalor.mq.remote.rpc;

import java.util.Properties;

public abstract class RPCServer<HOME_INTERFACE>
    extends RPCAccepter<HOME_INTERFACE>
{

    protected RPCServer(String protoName) {
        this(protoName, null);
    }

    protected RPCServer(String protoName, ClassLoader loader) {
        super(protoName, loader);
    }

    protected abstract HOME_INTERFACE getHomeInstance(Properties properties) throws Exception;
    
    /**
     * The package-private hook used by the RPC package just forwards to the protected abstract
     * method, so subclasses in other packages can provide the home.
     */
    HOME_INTERFACE _getHomeInstance(Properties properties)
        throws Exception
    {
        return getHomeInstance(properties);
    }
}
