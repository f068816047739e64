/*
 * Wraps an arbitrary instance in a type that implements IRemoteModel.
 */
package com.fensalor.mq.remote.rpc;

public class ObjectRef
    implements IRemoteModel
{
    public final Object instance;

    public ObjectRef(Object instance) {
        this.instance = instance;
    }
}
