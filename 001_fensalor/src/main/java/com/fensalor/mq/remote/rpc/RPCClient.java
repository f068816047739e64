/*
 * Client side of the RPC protocol: it opens a service on a connection, waits for the channel, and
 * asks the peer for its home object.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.RemoteChannel;

import java.util.Properties;

public class RPCClient<HOME_INTERFACE>
    extends RPCAccepter<HOME_INTERFACE>
{

    public RPCClient(String protoName) {
        this(protoName, null);
    }

    public RPCClient(String protoName, ClassLoader loader) {
        super(protoName, loader);
    }

    // 在Client默认不提供HomeInterface
    HOME_INTERFACE _getHomeInstance(Properties properties)
        throws Exception
    {
        // A client offers no home object of its own, so a peer asking for one receives
        // RemoteException.
        throw new RemoteException("no home interface available.");
    }

    public IRPCService<HOME_INTERFACE> createRPCService(ChannelConnection connection,
                                                        boolean svcAutoClose)
        throws Exception
    {
        // The service is the channel's processor and is created before the channel.
        RPCService<HOME_INTERFACE> svc =
            new RPCService<HOME_INTERFACE>(this, svcAutoClose);
        RemoteChannel channel = connection.createChannel(svc, null);
        channel.waitForConnected(); // 阻塞等待连接建立成功或因失败而关闭
        return svc;
    }

    public HOME_INTERFACE createHome(ChannelConnection connection,
                                     Properties properties) throws Exception
    {
        // The service made here has auto-close on.
        IRPCService<HOME_INTERFACE> svc = createRPCService(connection, true);
        return svc.createHome(properties);
    }
}
