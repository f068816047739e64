// Stand-in for the host application server's class com.fensalor.util.concurrent.atomic.Atomic:
// factory of the host's atomic values.
package com.fensalor.util.concurrent.atomic;

public final class Atomic {
    private Atomic() {
    }

    public static AtomicInteger Integer() {
        return new AtomicInteger();
    }
}
