/*
 * Serializable carrier for a message size plus a FixedBitSet, flattened into an int array and a
 * size so it can cross the wire. quireHistory rebuilds the bit set from those two fields.
 */
package com.fensalor.mq.file.client;

import com.fensalor.util.FixedBitSet;

import java.io.Serializable;

public final class FilePrepareSentInfo implements Serializable{

    private static final long serialVersionUID = 1L;

    private long msgSize;

    private int    bitSetSize;

    private int[]  bitSetBytes;

    public FilePrepareSentInfo(long msgSize, FixedBitSet bitSet){
        this.msgSize = msgSize;
        // A null bit set is stored as an empty array with size 0.
        if (bitSet != null) {
            this.bitSetBytes = bitSet.transform2byte();
            this.bitSetSize  = bitSet.size();
        } else {
            this.bitSetBytes = new int[0];
            this.bitSetSize  = 0;
        }
    }

    public FilePrepareSentInfo(){

    }

    public long getMsgSize() {
        return msgSize;
    }

    public void setMsgSize(long msgSize) {
        this.msgSize = msgSize;
    }

    public int getBitSetSize() {
        return bitSetSize;
    }

    public void setBitSetSize(int bitSetSize) {
        this.bitSetSize = bitSetSize;
    }

    public int[] getBitSetBytes() {
        return bitSetBytes;
    }

    public void setBitSetBytes(int[] bitSetBytes) {
        this.bitSetBytes = bitSetBytes;
    }

    public FixedBitSet quireHistory() {
       // A size of 0 gives back null, so an empty bit set and a null one both read back as null.
       return this.bitSetSize == 0 ? null : new FixedBitSet(this.bitSetSize, this.bitSetBytes);
    }

}
