// Stand-in for the host application server's class com.fensalor.util.NetUtils.
package com.fensalor.util;

import java.net.InetAddress;

public final class NetUtils {
    private NetUtils() {
    }

    /** True when the host answers within the timeout (milliseconds). */
    public static boolean ping(String host, int timeout) {
        try {
            return InetAddress.getByName(host).isReachable(timeout);
        } catch (Exception e) {
            return false;
        }
    }
}
