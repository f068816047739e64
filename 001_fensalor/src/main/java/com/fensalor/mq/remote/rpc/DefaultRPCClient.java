/*
 * Client side of an RPC protocol that is bound to one interface, using its class name as the
 * protocol name and its class loader; createHome opens a service on a connection and returns the
 * home with no properties.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.ChannelConnection;

public class DefaultRPCClient<T>
    extends RPCClient<T>
{
    public DefaultRPCClient(Class<T> cls, ClassLoader loader) {
        super(cls.getName(), loader);
    }

    public DefaultRPCClient(Class<T> cls) {
        this(cls, cls.getClassLoader());
    }

    public static <T> T createHome(Class<T> homeClass, ChannelConnection conn)
        throws Exception
    {
        return new DefaultRPCClient<T>(homeClass).createHome(conn, null);
    }
}
