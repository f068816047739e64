/*
 * Per-thread record of the current RPC service, plus helpers that recognise stub proxies by the
 * IObjectStub interface.
 */
package com.fensalor.mq.remote.rpc;

public class RPC
{
    static final ThreadLocal<IRPCService<?>> currentService =
        new ThreadLocal<IRPCService<?>>();

    /**
     * Returns the previous value so that the caller can restore it afterwards.
     */
    static IRPCService<?> setRPCService(IRPCService<?> service) {
        IRPCService<?> oldService = currentService.get();
        currentService.set(service);
        return oldService;
    }

    public static IRPCService<?> currentRPCService() {
        return currentService.get();
    }

    /**
     * Returns null for anything that is not a stub.
     */
    public static final IRPCService<?> getRPCService(Object object) {
        if (object != null && object instanceof IObjectStub)
            return ((IObjectStub)object).________getService();
        return null;
    }

    /**
     * Returns false, doing nothing, when the object is not a stub.
     */
    public static boolean releaseStub(Object object) {
        if (object == null || !(object instanceof IObjectStub))
            return false;
        ((IObjectStub)object).________release();
        return true;
    }
}
