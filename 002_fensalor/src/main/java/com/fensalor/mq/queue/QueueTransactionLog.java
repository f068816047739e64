/*
 * Records one step of a transactional put or get on a message and serialises it for a file store.
 * getKey turns the message Uuid into a 16-byte key. getContent packs the transaction hash,
 * timestamp, action, phase and Xid into a byte array. resolve rebuilds an instance from that same
 * key and content pair. The static factories stamp the current time and set the phase to PREPARING
 * or PREPARED.
 */
package com.fensalor.mq.queue;

import com.fensalor.mq.transaction.TransactionId;
import com.fensalor.mq.util.FileStoreUtil;
import com.fensalor.mq.util.FileStoreable;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.io.Serializable;

import javax.transaction.xa.Xid;

public class QueueTransactionLog implements FileStoreable, Serializable {
    private static final long serialVersionUID = 7862396157381435483L;

    /**
     * Holds the TransactionId's hashCode, not the id itself, as set by each factory below.
     */
    private final int tid;

    private final Xid xid;

    private final Uuid messageId;

    private final Action action;

    private final long timestamp;

    private final Phase state;

    private QueueTransactionLog(int tid, Xid xid, Uuid messageId, Action action, long timestamp,
                                Phase state) {
        this.tid = tid;
        this.xid = xid;
        this.messageId = messageId;
        this.action = action;
        this.timestamp = timestamp;
        this.state = state;
    }

    @Override
    public byte[] getContent() throws IOException {

        int tid = this.tid;

        byte[] xidbs = FileStoreUtil.toArray(xid);
        int xidlen = xidbs.length;
        // Layout: bytes 0-3 hold tid big-endian, 4-11 the timestamp, 12 the action id and 13 the
        // phase id, then the Xid bytes from offset 14. Example: tid 0x01020304 is written as 1, 2,
        // 3, 4.
        byte[] vbs = new byte[xidlen + 14];
        vbs[0] = (byte) ((tid >>> 24) & 0xff);
        vbs[1] = (byte) ((tid >>> 16) & 0xff);
        vbs[2] = (byte) ((tid >>> 8) & 0xff);
        vbs[3] = (byte) (tid & 0xff);
        FileStoreUtil.fill(timestamp, vbs, 4);
        vbs[12] = action.id;
        vbs[13] = state.id;
        // With an empty Xid, the content is exactly the 14-byte header.
        if (xidlen > 0) {
            System.arraycopy(xidbs, 0, vbs, 14, xidlen);
        }
        return vbs;
    }

    public static byte[] getKey(Uuid uuid) {
        // The most significant bits go to bytes 0-7 and the least significant to bytes 8-15, the
        // order in which resolve reads them back.
        byte[] keys = new byte[16];
        long m = uuid.getMostSignificantBits();
        long l = uuid.getLeastSignificantBits();
        FileStoreUtil.fill(m, keys, 0);
        FileStoreUtil.fill(l, keys, 8);
        return keys;
    }

    @Override
    public byte[] getKey() throws IOException {
        return getKey(messageId);
    }

    public static QueueTransactionLog preparePut(TransactionId txn, Xid xid, Uuid miid) {
        return new QueueTransactionLog(txn.hashCode(), xid, miid, Action.PUT,
                                       System.currentTimeMillis(), Phase.PREPARING);
    }

    public static QueueTransactionLog prepareGet(TransactionId txn, Xid xid, Uuid miid) {
        return new QueueTransactionLog(txn.hashCode(), xid, miid, Action.GET,
                                       System.currentTimeMillis(), Phase.PREPARING);
    }

    public static QueueTransactionLog preparedPut(TransactionId txn, Xid xid, Uuid miid) {
        return new QueueTransactionLog(txn.hashCode(), xid, miid, Action.PUT,
                                       System.currentTimeMillis(), Phase.PREPARED);
    }

    public static QueueTransactionLog preparedGet(TransactionId txn, Xid xid, Uuid miid) {
        return new QueueTransactionLog(txn.hashCode(), xid, miid, Action.GET,
                                       System.currentTimeMillis(), Phase.PREPARED);
    }

    @Override
    public int hashCode() {
        return tid << 31 + messageId.hashCode() + 37;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only tid and message id. The PREPARING and PREPARED records for the same
        // transaction and message are therefore equal, and hashCode depends on those two fields
        // alone.
        if (!(obj instanceof QueueTransactionLog)) return false;
        QueueTransactionLog l = (QueueTransactionLog) obj;
        if (tid != l.tid) return false;
        return messageId.equals(l.messageId);
    }

    public static FileStoreable resolve(byte[] key, byte[] content) throws IOException {
        long m = FileStoreUtil.extract(key, 0);
        long l = FileStoreUtil.extract(key, 8);
        Uuid miid = new Uuid(m, l);

        // Reverses the big-endian tid packing in getContent. Masking with 0xff stops sign
        // extension of bytes above 127.
        int tid = ((content[0] & 0xff) << 24)
                  + ((content[1] & 0xff) << 16)
                  + ((content[2] & 0xff) << 8) + (content[3] & 0xff);
        long timestamp = FileStoreUtil.extract(content, 4);
        Action action = Action.valueOf(content[12]);
        // An unknown phase byte resolves to IN_DOUBT through Phase.valueOf(byte).
        Phase state = Phase.valueOf(content[13]);

        Xid xid = FileStoreUtil.extractXid(content, 14);

        return new QueueTransactionLog(tid, xid, miid, action, timestamp, state);
    }

    public int getTid() {
        return tid;
    }

    public Uuid getMessageId() {
        return messageId;
    }

    public Action getAction() {
        return action;
    }

    public Phase getState() {
        return state;
    }

    public Xid getXid() {
        return xid;
    }

    public boolean isPrepared() {
        return state.equals(Phase.PREPARED);
    }

    @Override
    public String toString() {
        return messageId + ": " + state;
    }
}
