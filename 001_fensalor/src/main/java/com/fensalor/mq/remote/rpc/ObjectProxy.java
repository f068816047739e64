/*
 * Entry in ProxyMap that holds an exported object, its RemoteRef and a count of outstanding
 * references; newRef raises the count from 0 and deleteRef lowers it and returns the new value.
 */
package com.fensalor.mq.remote.rpc;

class ObjectProxy
{
    public int refs;
    public RemoteRef remote;
    public Object object;

    public ObjectProxy(Object object, int ref, Class[] models) {
        this.object = object;
        this.refs = 0;
        this.remote = new RemoteRef(ref, models);
    }

    public RemoteRef newRef() {
        refs++;
        return remote;
    }

    public int deleteRef() {
        return --refs;
    }
}
