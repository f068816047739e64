/*
 * Counts live instances per class name for objects passed to trace. Each traced object gets a
 * phantom Tracer that raises its class's counter and is linked into a shared list. Once the
 * collector reclaims the object, the Tracer is put on traceQueue, and a background thread unlinks
 * it and lowers the counter. A second thread prints every counter every two seconds. Both threads
 * start when the class loads.
 */
package com.fensalor.mq.util.debug;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ReferenceMonitor {
    public static final boolean DUMP = true;
    public static final long DUMP_INTERVAL = 2000;

    /**
     * Guards only the Tracer list; the counters are atomic and are updated outside it.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static ConcurrentHashMap<String, AtomicLong> refsMap = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Two threads racing on a new class name may both build a counter; putIfAbsent keeps the first
     * one stored and the loser adopts it, so one class's count is never split across two objects.
     */
    private static AtomicLong getRefs(String clazz) {
        AtomicLong al = refsMap.get(clazz);
        if (al == null) {
            al = new AtomicLong();
            AtomicLong tmp = refsMap.putIfAbsent(clazz, al);
            if (tmp != null) {
                al = tmp;
            }
        }
        return al;
    }

    private static ReferenceQueue traceQueue = new ReferenceQueue();
    /**
     * Head of a doubly linked list of live Tracers; the list keeps each phantom reference strongly
     * reachable, since an unreachable reference object would itself be collected and never
     * enqueued.
     */
    private static Tracer first = null;

    static {
        Thread delisteThread = new Thread("ReferenceMonitor") {
            public void run()   {
                System.out.println(getName() + " started.");
                while (true) {
                    try {
                        // remove blocks until the collector enqueues a Tracer; the catch sits
                        // inside the loop so one failure does not stop the queue from draining.
                        Tracer tracer = (Tracer)traceQueue.remove();
                        if (tracer != null) delist(tracer);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Runs above normal priority so counts drop soon after collection, while the dumper runs
        // below normal.
        delisteThread.setPriority(Thread.NORM_PRIORITY + 1);
        delisteThread.setDaemon(true);
        delisteThread.start();

        Thread dumperThread = new Thread("ReferenceMonitorDumper") {
            public void run() {
                try {
                    while (true) {
                        sleep(DUMP_INTERVAL);
                        dump();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        dumperThread.setPriority(Thread.NORM_PRIORITY - 1);
        dumperThread.setDaemon(true);
        dumperThread.start();
    }

    public static void dump() {
        System.out.println("[" + df.format(new Date(System.currentTimeMillis())) + "] ReferenceMonitor dump");
        for (Map.Entry<String, AtomicLong> entry : refsMap.entrySet()) {
            System.out.println("\t" + entry.getKey() + "\t" + entry.getValue().get());
        }
    }

    public static void trace(Object obj) {
        if (obj == null) return;
        enlist(new Tracer(obj));
    }

    private static void enlist(Tracer tracer) {
        lock.lock();
        if (first == null) {
            first = tracer;
        } else {
            first.prev = tracer;
            tracer.next = first;
            first = tracer;
        }
        lock.unlock();
    }

    private static void delist(Tracer tracer) {
        tracer.refs.decrementAndGet();
        lock.lock();
        if (tracer == first) {
            first = tracer.next;
            if (first != null) first.prev = null;
        } else {
            tracer.prev.next = tracer.next;
            if (tracer.next != null) tracer.next.prev = tracer.prev;
        }
        lock.unlock();
        // Clearing the links after unlinking stops this Tracer from keeping its former neighbours
        // reachable.
        tracer.next = null;
        tracer.prev = null;
    }

    private static class Tracer extends PhantomReference {
        Tracer prev;
        Tracer next;
        final AtomicLong refs;
        Tracer(Object obj) {
            super(obj, traceQueue);
            this.refs = getRefs(obj.getClass().getName());
            refs.incrementAndGet();
        }
    }

    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Stress loop: traces ten million 10-byte arrays, then calls System.gc eight times one second
     * apart, and repeats; the dumped count for the byte array class name "[B" should climb and
     * then fall back.
     */
    public static void main(String[] args) {
        try {
            while (true) {
                for (long i = 0; i < 10 *1000*1000; i++) {
                    Thread.yield();
                    trace(new byte[10]);
                }
                System.err.println("gc start");
                for (int i = 0; i < 8; ++i) {
                    System.gc();
                    Thread.sleep(1000);
                }
                System.err.println("gc finish.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
