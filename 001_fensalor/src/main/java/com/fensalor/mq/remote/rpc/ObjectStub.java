/*
 * Invocation handler behind a client-side stub proxy for a remote object identified by an int
 * reference within an RPC service. Calls to IObjectStub methods are answered by the handler
 * itself, and all other calls are forwarded to the service with the reference number. Release goes
 * through a Releaser, which ends by telling the service to release the stub's reference.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.util.Releaser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ObjectStub
    implements InvocationHandler, IObjectStub
{
    public final RPCService<?> service;
    public final RemoteChannel channel;
    public final Class[] models;
    public final int ref;
    private final Releaser releaser;

    /**
     * Keeps its own copies of the service and the reference number, so releaseReference needs no
     * further access to the stub.
     */
    static class StubReleaser
        extends Releaser
    {
        final RPCService<?> service;
        final int ref;

        StubReleaser(ObjectStub stub) {
            super(stub);
            service = stub.service;
            ref = stub.ref;
        }

        /**
         * Hands the reference number back to the service.
         */
        @Override
        public void releaseReference() {
            service.releaseObjectStub(ref);
        }
    }

    public ObjectStub(RPCService<?> service, int ref, Class[] models) {
        this.service = service;
        this.ref = ref;
        this.models = models;

        channel = service.channel;
        releaser = new StubReleaser(this);
    }

    public RPCService<?> ________getService() {
        return service;
    }

    public RemoteChannel ________getChannel() {
        return channel;
    }

    public int ________getRef() {
        return ref;
    }

    public void ________release() {
        releaser.release();
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        // Calls on the IObjectStub accessors are run reflectively on this handler rather than sent
        // to the remote object.
        if (method.getDeclaringClass() == IObjectStub.class)
            return method.invoke(this, args); // this方法

        return service.invoke(ref, method, args);
    }
}
