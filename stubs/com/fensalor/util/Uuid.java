// Stand-in for the host application server's class com.fensalor.util.Uuid:
// a 128-bit identifier handing on to java.util.UUID.
package com.fensalor.util;

import java.io.Serializable;
import java.util.UUID;

public final class Uuid implements Comparable<Uuid>, Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    public Uuid(long mostSigBits, long leastSigBits) {
        this.uuid = new UUID(mostSigBits, leastSigBits);
    }

    private Uuid(UUID uuid) {
        this.uuid = uuid;
    }

    public static Uuid create() {
        return new Uuid(UUID.randomUUID());
    }

    public static Uuid fromString(String s) {
        return new Uuid(UUID.fromString(s));
    }

    public long getMostSignificantBits() {
        return uuid.getMostSignificantBits();
    }

    public long getLeastSignificantBits() {
        return uuid.getLeastSignificantBits();
    }

    /** The 16 bytes, most significant first. */
    public byte[] toByteArray() {
        byte[] b = new byte[16];
        long msb = uuid.getMostSignificantBits(), lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (msb >>> (56 - 8 * i));
            b[8 + i] = (byte) (lsb >>> (56 - 8 * i));
        }
        return b;
    }

    public int compareTo(Uuid o) {
        return uuid.compareTo(o.uuid);
    }

    public boolean equals(Object o) {
        return o instanceof Uuid && uuid.equals(((Uuid) o).uuid);
    }

    public int hashCode() {
        return uuid.hashCode();
    }

    public String toString() {
        return uuid.toString();
    }
}
