/*
 * Big-endian byte helpers for store keys and values: writing and reading 4- and 8-byte integers at
 * an offset, and packing an Xid into bytes and back.
 */
package com.fensalor.mq.util;

import com.fensalor.transaction.ots.XID;

import javax.transaction.xa.Xid;

public class FileStoreUtil {

    public static void fill(long l, byte[] array, int off) {
        // Splits the value into high and low 32-bit halves and writes the high half first:
        // 0x0102030405060708L gives bytes 01 02 ... 08 from off.
        int ml = (int)l;
        int mh = (int)(l >>>32);
        array[off] = (byte) ((mh >>> 24) &0xFF);
        array[off + 1] = (byte) ((mh >>> 16) &0xFF);
        array[off + 2] = (byte) ((mh >>> 8) &0xFF);
        array[off + 3] = (byte) ((mh) &0xFF);
        array[off + 4] = (byte) ((ml >>> 24) &0xFF);
        array[off + 5] = (byte) ((ml >>> 16) &0xFF);
        array[off + 6] = (byte) ((ml >>> 8) &0xFF);
        array[off + 7] = (byte) ((ml) &0xFF);
    }

    public static void fill(int i, byte[] array, int off) {
        array[off] = (byte) ((i >>> 24) &0xFF);
        array[off + 1] = (byte) ((i >>> 16) &0xFF);
        array[off + 2] = (byte) ((i >>> 8) &0xFF);
        array[off + 3] = (byte) ((i) &0xFF);
    }

    public static byte[] toArray(Xid xid) {
        if (xid == null) {
            // Returns an empty array for null, and extractXid gives null for that array since it
            // holds fewer than seven bytes.
            return new byte[0];//避免出现null的情况
        }

        int formatId = xid.getFormatId();
        byte[] globalTransactionId = xid.getGlobalTransactionId();
        byte[] branchQualifier = xid.getBranchQualifier();
        int globalTransactionIdLength = globalTransactionId.length;
        int branchQualifierLength = branchQualifier.length;

        // Layout is 4 bytes of formatId, 1 byte for each of the two id lengths, then both ids: a
        // 3-byte global id and a 2-byte qualifier give 11 bytes.
        int length = 4 + 1 + 1 + globalTransactionId.length + branchQualifier.length;
        byte[] array = new byte[length];
        array[0] = (byte) ((formatId >>> 24) & 0xFF);
        array[1] = (byte) ((formatId >>> 16) & 0xFF);
        array[2] = (byte) ((formatId >>> 8) & 0xFF);
        array[3] = (byte) ((formatId) & 0xFF);
        // Only the low 8 bits of each length are kept; the XA Xid limits of 64 bytes fit within
        // that.
        array[4] = (byte) (globalTransactionIdLength & 0xFF);
        array[5] = (byte) (branchQualifierLength & 0xFF);
        System.arraycopy(globalTransactionId, 0, array, 6, globalTransactionIdLength);
        System.arraycopy(branchQualifier, 0, array, 6 + globalTransactionIdLength, branchQualifierLength);
        return array;
    }

    public static Xid extractXid(byte[] array, int off) {
        // Returns null unless more than six bytes remain from off.
        if (off + 6 >= array.length) { //check array
            return null;
        }
        int formatId = (array[off] & 0xFF) << 24
                | (array[off + 1] & 0xFF) << 16
                | (array[off + 2] & 0xFF) << 8
                | (array[off + 3] & 0xFF);
        byte globalTransactionIdLength = array[off + 4];
        byte branchQualifierLength = array[off + 5];
        byte[] globalTransactionId = new byte[globalTransactionIdLength];
        byte[] branchQualifier = new byte[branchQualifierLength];
        System.arraycopy(array, off + 6, globalTransactionId, 0, globalTransactionIdLength);
        System.arraycopy(array, off + 6 + globalTransactionIdLength, branchQualifier, 0, branchQualifierLength);

        return XID.create(formatId, globalTransactionId, branchQualifier);
    }

    public static long extract(byte[] array, int off) {
        int pre = (array[off] & 0xFF) << 24
                | (array[off + 1] & 0xFF) << 16
                | (array[off + 2] & 0xFF) << 8
                | (array[off + 3] & 0xFF);
        int post =  (array[off + 4] & 0xFF) << 24
                | (array[off + 5] & 0xFF) << 16
                | (array[off + 6] & 0xFF) << 8
                | (array[off + 7] & 0xFF);
        // Masking both halves with 0xffffffffL stops sign extension: a post of 0xFFFFFFFF would
        // otherwise turn the whole long into -1 after the OR.
        long l = (long)pre & 0xffffffffL;
        l <<= 32;
        return l | (long)post&0xffffffffL;
    }

    public static int extractInt(byte[] array, int off) {
        // Inverse of fill(int): bytes 00 00 01 00 give 256.
        int num =  (array[off] & 0xFF) << 24
                 | (array[off + 1] & 0xFF) << 16
                 | (array[off + 2] & 0xFF) << 8
                 | (array[off + 3] & 0xFF);
        return num;
    }
}
