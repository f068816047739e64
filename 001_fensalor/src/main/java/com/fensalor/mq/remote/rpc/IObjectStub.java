/*
 * Accessors that a stub proxy exposes for its service, channel, reference number and explicit
 * release.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.RemoteChannel;

interface IObjectStub
{
    RPCService<?> ________getService();
    RemoteChannel ________getChannel();
    int ________getRef();
    void ________release();
}
