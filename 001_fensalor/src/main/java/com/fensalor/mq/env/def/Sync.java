/*
 * Non-reentrant mutex built from a one-permit semaphore. An interrupt while waiting in lock
 * becomes a RuntimeException.
 */
package com.fensalor.mq.env.def;

import java.util.concurrent.Semaphore;

public class Sync {
    private final Semaphore sync = new Semaphore(1);
    
    public void lock() {
        try {
            sync.acquire();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public void unlock() {
        sync.release();
    }
}
