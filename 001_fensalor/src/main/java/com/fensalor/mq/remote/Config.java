/*
 * Holds process-wide tunables for sockets, block caching, connection bandwidth and NIO buffers as
 * mutable public statics, so a change only affects code that reads the value afterwards, and
 * supplies factories for the buffered stream wrappers.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.remote.util.BufferedInputStream2;
import com.fensalor.mq.remote.util.BufferedOutputStream2;

import java.io.InputStream;
import java.io.OutputStream;

public class Config {

    static final boolean use_my_buffered = true;

    public static int SOCKETS_PER_SELECTOR = 100;
    public static int CACHE_BLOCK_SIZE = 1000;
    public static int CACHE_INIT_COUNT = 10000;
    public static int CACHE_MAX_COUNT = 20000;

    public static int SOCKET_RECV_BUFFER_SIZE = 8192;
    public static int SOCKET_SEND_BUFFER_SIZE = 8192;
    public static boolean SOCKET_NODELAY = true;
    public static int CHANNEL_DEFAULT_BUFFER_SIZE = 8000;

    //优先级提高的比例
    public static float CONN_DEFAULT_PRIORITY_LEVEL_FACTOR = 1.2f;
    public static int CONN_DEFAULT_BLOCK_BAND_WIDTH = 200 * 10;
    public static int CONN_DEFAULT_MIN_BAND_WIDTH = 1 * 100;
    public static int CONN_MIN_BAND_WIDTH = 1 * 100;
    public static long CONN_DEFAULT_SERVER_IDLE_TIMEOUT = 0L;

    /**
     * When true, NIOConnection1 allocates its flush buffer outside the Java heap.
     */
    public static boolean NIO_USE_DIRECT_BUFFER = false;

    /**
     * Both factories return the BufferedInputStream2 and BufferedOutputStream2 wrappers with the
     * requested buffer size.
     */
    public static InputStream createBufferedInputStream(InputStream in, int size) {
        return new BufferedInputStream2(in, size);
    }

    public static OutputStream createBufferedOutputStream(OutputStream out, int size) {
        return new BufferedOutputStream2(out, size);
    }
}
