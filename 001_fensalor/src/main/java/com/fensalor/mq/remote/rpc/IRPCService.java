/*
 * Public face of an RPC service: builds a home object from properties, holds an auto-close flag,
 * can be closed, and reports state through IStateSource.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.util.IStateSource;

import java.util.Properties;

public interface IRPCService<HOME_INTERFACE>
    extends IStateSource
{
    public HOME_INTERFACE createHome(Properties properties)
        throws Exception;

    public void setAutoClose(boolean autoClose);
    public boolean isAutoClose();
    public void close();
}
