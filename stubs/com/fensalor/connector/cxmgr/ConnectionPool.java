// Stand-in for the host application server's class com.fensalor.connector.cxmgr.ConnectionPool:
// pools the managed connections of a ManagedConnectionFactory. A request takes a free connection
// that the factory matches to it, else creates one while the pool holds fewer than maxPoolSize
// (0: no limit; a full pool gives up a free unmatched connection for it), else waits for a release,
// at most maxWaitTime seconds, looking again every minWaitTime seconds. Released connections are
// cleaned up and kept free up to maxFreePoolSize; free ones idle for idleTimeout seconds are
// destroyed down to minFreePoolSize.
package com.fensalor.connector.cxmgr;

import com.fensalor.server.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Keeps the free and in-use sets and the creating count under the pool's monitor, runs the
 * factory's create and the connections' cleanup and destroy outside it, and calls notifyAll after
 * each change so that waiting requests look again.
 */
public class ConnectionPool {
    private static final Logger log = Logger.getLogger("fensalor.connector.ConnectionPool");

    private int idleTimeout = 300;
    private int minWaitTime = 2;
    private int maxWaitTime = 60;
    private int minFreePoolSize;
    private int maxFreePoolSize = 30;
    private int maxPoolSize;
    /** Free connections and when each was released. */
    private final Map<ManagedConnection, Long> free = new LinkedHashMap<>();
    private final Set<ManagedConnection> inUse = new HashSet<>();
    private int creating;
    private boolean started;
    private ScheduledFuture<?> reaper;

    public synchronized void setIdleTimeout(int seconds) {
        this.idleTimeout = seconds;
    }

    public synchronized void setWaitTime(int minSeconds, int maxSeconds) {
        this.minWaitTime = minSeconds;
        this.maxWaitTime = maxSeconds;
    }

    /** The fourth size, connections made ahead of requests, is not used: a connection needs its request. */
    public synchronized void setPoolSize(int minFree, int maxFree, int max, int ahead) {
        this.minFreePoolSize = minFree;
        this.maxFreePoolSize = maxFree;
        this.maxPoolSize = max;
    }

    public synchronized void start() {
        if (started)
            return;
        started = true;
        long period = Math.max(1, idleTimeout);
        reaper = Config.getTimer().scheduleWithFixedDelay(this::reap, period, period, TimeUnit.SECONDS);
    }

    public void stop() {
        List<ManagedConnection> idle;
        synchronized (this) {
            started = false;
            if (reaper != null)
                reaper.cancel(false);
            idle = new ArrayList<>(free.keySet());
            free.clear();
            notifyAll();
        }
        idle.forEach(ConnectionPool::destroyQuietly);
    }

    ManagedConnection get(ManagedConnectionFactory mcf, ConnectionRequestInfo cri, ConnectionEventListener listener)
            throws ResourceException {
        long deadline = System.currentTimeMillis() + maxWaitTime * 1000L;
        ManagedConnection victim = null;
        synchronized (this) {
            while (true) {
                if (!started)
                    throw new ResourceException("Connection pool is not started");
                if (!free.isEmpty()) {
                    ManagedConnection mc = mcf.matchManagedConnections(new HashSet<>(free.keySet()), null, cri);
                    if (mc != null && free.remove(mc) != null) {
                        inUse.add(mc);
                        return mc;
                    }
                }
                if (maxPoolSize <= 0 || inUse.size() + free.size() + creating < maxPoolSize)
                    break;
                if (!free.isEmpty()) {
                    victim = free.keySet().iterator().next();
                    free.remove(victim);
                    break;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    throw new ResourceException("No connection free in the pool within " + maxWaitTime + " seconds");
                try {
                    wait(Math.min(left, Math.max(1, minWaitTime) * 1000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ResourceException("Interrupted while waiting for a connection", e);
                }
            }
            creating++;
        }
        if (victim != null)
            destroyQuietly(victim);
        ManagedConnection mc = null;
        try {
            mc = mcf.createManagedConnection(null, cri);
            mc.addConnectionEventListener(listener);
            return mc;
        } finally {
            synchronized (this) {
                creating--;
                if (mc != null)
                    inUse.add(mc);
                notifyAll();
            }
        }
    }

    void release(ManagedConnection mc) {
        boolean keep;
        synchronized (this) {
            if (!inUse.remove(mc))
                return;
            keep = started && free.size() < maxFreePoolSize;
        }
        try {
            mc.cleanup();
        } catch (Exception e) {
            keep = false;
        }
        synchronized (this) {
            if (keep)
                free.put(mc, System.currentTimeMillis());
            notifyAll();
        }
        if (!keep)
            destroyQuietly(mc);
    }

    void destroy(ManagedConnection mc) {
        synchronized (this) {
            inUse.remove(mc);
            free.remove(mc);
            notifyAll();
        }
        destroyQuietly(mc);
    }

    private void reap() {
        List<ManagedConnection> idle = new ArrayList<>();
        synchronized (this) {
            long limit = System.currentTimeMillis() - idleTimeout * 1000L;
            for (Iterator<Map.Entry<ManagedConnection, Long>> it = free.entrySet().iterator();
                    it.hasNext() && free.size() > minFreePoolSize;) {
                Map.Entry<ManagedConnection, Long> e = it.next();
                if (e.getValue() < limit) {
                    idle.add(e.getKey());
                    it.remove();
                }
            }
        }
        idle.forEach(ConnectionPool::destroyQuietly);
    }

    private static void destroyQuietly(ManagedConnection mc) {
        try {
            mc.destroy();
        } catch (Exception e) {
            log.log(Level.FINE, "Error destroying managed connection", e);
        }
    }
}
