// Stand-in for the host application server's class com.fensalor.util.Base64:
// hands on to java.util.Base64.
package com.fensalor.util;

public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
