/*
 * Lock-guarded table of exported objects keyed by int reference numbers. getRemoteRef assigns or
 * reuses a number and counts each reference it hands out, deleteRemoteRef lowers the count and
 * drops the entry at zero, and getProxyObject resolves a number back to its object.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.util.SyncObject;

import java.util.HashMap;

class ProxyMap
    extends SyncObject
{
    private final HashMap<Integer, ObjectProxy> map =
        new HashMap<Integer, ObjectProxy>();

    public ProxyMap() {
        super(null);
    }

    public Object getProxyObject(int ref) {
        sync.lock();
        try {
            ObjectProxy proxy = map.get(ref);
            return proxy == null ? null : proxy.object;
        } finally {
            sync.unlock();
        }
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        sync.lock();
        try {
            map.clear();
        } finally {
            sync.unlock();
        }
    }

    /**
     * Returns false for an unknown number; otherwise it returns true even when the entry stays
     * because other references remain.
     */
    public boolean deleteRemoteRef(int ref) {
        sync.lock();
        try {
            ObjectProxy proxy = map.get(ref);
            if (proxy == null)
                return false;
            int count = proxy.deleteRef();
            if (count == 0)
                map.remove(ref);
            return true;
        } finally {
            sync.unlock();
        }
    }

    public RemoteRef getRemoteRef(Object object, Class[] models) {
        if (object == null)
            return null;

        sync.lock();
        try {
            // The slot starts at the identity hash and, on a clash with a different object, probes
            // upward: if A sits at 100 and B also hashes to 100, B goes to 101. The same object
            // always finds its existing entry, so its count grows instead of a second entry being
            // made.
            int ref = System.identityHashCode(object);
            ObjectProxy proxy = map.get(ref);
            while (proxy != null && proxy.object != object)
                proxy = map.get(++ref);
            if (proxy == null) {
                proxy = new ObjectProxy(object, ref, models);
                map.put(ref, proxy);
            }
            return proxy.newRef();
        } finally {
            sync.unlock();
        }
    }
}
