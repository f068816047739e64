// Stand-in for the host application server's class com.fensalor.util.concurrent.atomic.AtomicInteger:
// java.util.concurrent.atomic.AtomicInteger under the host's name.
package com.fensalor.util.concurrent.atomic;

public class AtomicInteger extends java.util.concurrent.atomic.AtomicInteger {
    private static final long serialVersionUID = 1L;
}
