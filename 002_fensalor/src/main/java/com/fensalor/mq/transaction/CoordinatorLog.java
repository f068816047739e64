/*
 * Holds one transaction's coordination phase, when it was recorded, and how many participants were
 * left in doubt, in a form that can be stored as a key and a content byte array and rebuilt later.
 * The Xid is the key, and the content is a fixed 13-byte block that getContent writes and resolve
 * reads back in the same order. Phase ids map to stored bytes, so a stored record keeps its phase
 * when it is rebuilt.
 */
package com.fensalor.mq.transaction;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.util.FileStoreUtil;
import com.fensalor.mq.util.FileStoreable;
import com.fensalor.transaction.ots.XID;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.Xid;

public class CoordinatorLog implements FileStoreable,Serializable {
   
    private static final long serialVersionUID =  -3518737896390072030L;

    private final Xid xid;
    private final Phase phase;

    private final long timestamp;

    /**
     * Neither the constructor nor any factory sets this field, so it stays 0 unless
     * setCountIndoubt is called; resolve restores it from the stored content.
     */
    private int countIndoubt;

    public CoordinatorLog(Xid xid,Phase phase,long timestamp) {
        this.xid = xid;
        this.phase = phase;
        this.timestamp = timestamp;
    }
    
    public static byte[] getKey(Xid xid) {
        return FileStoreUtil.toArray(xid);
    }

    public byte[] getContent() throws IOException {
        // The layout is an 8-byte timestamp at offset 0, a 4-byte count at offset 8, and the phase
        // id at offset 12, which is 13 bytes in all.
        byte[] data = new byte[8 + 4 + 1];
        FileStoreUtil.fill(timestamp, data, 0);
        FileStoreUtil.fill(countIndoubt, data, 8);
        data[12] = phase.id;
        return data;
    }

    public byte[] getKey() throws IOException {
        return getKey(xid);
    }

    @Override
    public int hashCode() {
        return xid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Records are equal when their Xids are equal, regardless of phase or timestamp, which
        // matches the xid-only hashCode above.
        if(!(obj instanceof CoordinatorLog))
            return false;
        CoordinatorLog info = (CoordinatorLog)obj;
        return this.xid.equals(info.xid);
    }

    /**
     * Reads the key as a 4-byte big-endian format id, the gtrid length at byte 4, the bqual length
     * at byte 5, and then the two byte runs. For example, lengths 3 and 2 take gtrid from bytes 6
     * to 8 and bqual from bytes 9 and 10.
     */
    public static FileStoreable resolve(byte[] key, byte[] content) throws IOException {
        int formatId = ((key[0] & 0xFF) << 24) |
            ((key[1] & 0xFF) << 16) | ((key[2] & 0xFF) << 8) | (key[3] & 0xFF);
        int gtridLength = (int) key[4];
        int bqualLength = (int) key[5];
        byte[] gtrid = new byte[gtridLength];
        byte[] bqual = new byte[bqualLength];
        System.arraycopy(key, 6, gtrid, 0, gtridLength);
        System.arraycopy(key, 6 + gtridLength, bqual, 0, bqualLength);
        XID xid = XID.create(formatId, gtrid, bqual);
        
        long timestamp = FileStoreUtil.extract(content, 0);
        int countIndoubt = FileStoreUtil.extractInt(content, 8);
        Phase phase = Phase.valueOf(content[12]);
        CoordinatorLog info = new CoordinatorLog(xid,phase,timestamp);
        info.setCountIndoubt(countIndoubt);
        return info;
    }

    @Override
    public String toString() {
        return xid + ": "+phase+" indoubt = "+countIndoubt;
    }

    public static CoordinatorLog prepare(Xid xid) {
        return new CoordinatorLog(xid,Phase.PREPARING,System.currentTimeMillis());
    }

    public static CoordinatorLog prepared(Xid xid) {
        return new CoordinatorLog(xid,Phase.PREPARED,System.currentTimeMillis());
    }
    public static CoordinatorLog commit(Xid xid) {
        return new CoordinatorLog(xid,Phase.COMMITING,System.currentTimeMillis());
    }
    public static CoordinatorLog commited(Xid xid) {
        return new CoordinatorLog(xid,Phase.COMMITED,System.currentTimeMillis());
    }

    public static CoordinatorLog roolback(Xid xid) {
        return new CoordinatorLog(xid,Phase.ROLLBACK,System.currentTimeMillis());
    }

    /**
     * Produces an IN_DOUBT record whose count is still 0, so the caller must set the count
     * separately.
     */
    public static CoordinatorLog commitedInComplete(Xid xid) {
        return new CoordinatorLog(xid,Phase.IN_DOUBT,System.currentTimeMillis());
    }

    /**
     * Gives the same ROLLBACK phase as roolback, so the two records differ only if a count is set
     * afterward.
     */
    public static CoordinatorLog rollbackInComplete(Xid xid) {
        return new CoordinatorLog(xid,Phase.ROLLBACK,System.currentTimeMillis());
    }

    public Xid getXid() {
        return xid;
    }

    public Phase getPhase() {
        return phase;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCountIndoubt() {
        return countIndoubt;
    }

    public void setCountIndoubt(int countIndoubt) {
        this.countIndoubt = countIndoubt;
    }


    
    public static class Phase extends EnumType implements Serializable{
        private static final long serialVersionUID =  5914814789759658180L;
        /**
         * This list must be declared before the constants below, because static initializers run
         * in textual order and each Phase constructor adds itself to this list.
         */
        private static final List<Phase> values = new ArrayList();

        public final byte id;
        private Phase(byte id,String name) {
            super(name);
            this.id =id;
            values.add(this);
        }
        
        /**
         * An id with no match falls back to PREPARING rather than failing.
         */
        static Phase valueOf(byte id) {
            switch(id) {
            case 0: return PREPARING;
            case 1: return PREPARED; 
            case 2: return COMMITING;
            case 3: return COMMITED;
            case 4: return ROLLBACK;
            case -1: return IN_DOUBT;
            case -100: return UNKNOW;
            }
            return PREPARING;
        }

        /**
         * Compares by reference, which works because each phase is a single shared static
         * instance.
         */
        public boolean in(Phase... phases) {
            for(int i = 0;i<phases.length;i++) {
                if(phases[i] == this)
                    return true;
            }
            return false;
        }

        /**
         * Searches the registered phases by their toString text and throws
         * IllegalArgumentException when none matches.
         */
        public static Phase valueOf(String name) {
            for(Phase phase:values) {
                if(phase.toString().equals(name))
                    return phase;
            }
            throw new IllegalArgumentException(name +" is not a EnumType.");
        }

        public static Phase[] values() {
            return values.toArray(new Phase[values.size()]);
        }

        public static final Phase PREPARING = new Phase((byte)0,"PREPARING");
        public static final Phase PREPARED = new Phase((byte)1,"PREPARED");
        public static final Phase COMMITING = new Phase((byte)2,"COMMITING");
        public static final Phase COMMITED = new Phase((byte)3,"COMMITED");
        public static final Phase ROLLBACK = new Phase((byte)4,"ROLLBACK");
        public static final Phase IN_DOUBT = new Phase((byte)-1,"IN_DOUBT");

        public static final Phase UNKNOW = new Phase((byte)-100,"UNKNOW");
    }

}
