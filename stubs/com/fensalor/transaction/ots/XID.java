// Stand-in for the host application server's class com.fensalor.transaction.ots.XID:
// a transaction branch identifier (javax.transaction.xa.Xid) compared by value.
package com.fensalor.transaction.ots;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.transaction.xa.Xid;

public final class XID implements Xid, Serializable {
    private static final long serialVersionUID = 1L;
    /** Format of the identifiers this server creates. */
    public static final int FORMAT_ID = 0x46534c52;

    private final int formatId;
    private final byte[] gtrid;
    private final byte[] bqual;

    private XID(int formatId, byte[] gtrid, byte[] bqual) {
        if (gtrid.length > MAXGTRIDSIZE || bqual.length > MAXBQUALSIZE)
            throw new IllegalArgumentException("Xid part too long");
        this.formatId = formatId;
        this.gtrid = gtrid.clone();
        this.bqual = bqual.clone();
    }

    public static XID create(int formatId, byte[] gtrid, byte[] bqual) {
        return new XID(formatId, gtrid, bqual);
    }

    /** A new global transaction. */
    public static XID create() {
        return new XID(FORMAT_ID, unique(), new byte[0]);
    }

    /** A new branch of the global transaction of xid. */
    public static XID createBranch(Xid xid) {
        return new XID(xid.getFormatId(), xid.getGlobalTransactionId(), unique());
    }

    private static byte[] unique() {
        UUID u = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return gtrid.clone();
    }

    public byte[] getBranchQualifier() {
        return bqual.clone();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Xid))
            return false;
        Xid x = (Xid) o;
        return formatId == x.getFormatId() && Arrays.equals(gtrid, x.getGlobalTransactionId())
                && Arrays.equals(bqual, x.getBranchQualifier());
    }

    public int hashCode() {
        return formatId ^ Arrays.hashCode(gtrid) * 31 ^ Arrays.hashCode(bqual);
    }

    public String toString() {
        return "XID[" + formatId + ":" + HexFormat.of().formatHex(gtrid) + ":" + HexFormat.of().formatHex(bqual) + "]";
    }
}
