// Stand-in for the host application server's class com.fensalor.util.FixedBitSet:
// a bit set of fixed size over java.util.BitSet, which can keep its bits in a file.
// File layout: from the given offset, one byte per 8 bits, lowest bit first.
package com.fensalor.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.BitSet;

public class FixedBitSet implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private final int size;
    private BitSet bits;

    public FixedBitSet(int size) {
        this.size = size;
        this.bits = new BitSet(size);
    }

    /** Rebuilds a set from the words made by {@link #transform2byte()}. */
    public FixedBitSet(int size, int[] words) {
        this(size);
        for (int i = 0; i < size && (i >> 5) < words.length; i++)
            if ((words[i >> 5] >>> (i & 31) & 1) != 0)
                bits.set(i);
    }

    /** The bits packed into ints, 32 a word, lowest bit first. */
    public int[] transform2byte() {
        int[] words = new int[(size + 31) >> 5];
        for (int i = bits.nextSetBit(0); i >= 0 && i < size; i = bits.nextSetBit(i + 1))
            words[i >> 5] |= 1 << (i & 31);
        return words;
    }

    public int size() {
        return size;
    }

    public int cardinality() {
        return bits.cardinality();
    }

    public boolean get(int i) {
        return bits.get(i);
    }

    public void set(int i) {
        bits.set(i);
    }

    public void set(int i, boolean value) {
        bits.set(i, value);
    }

    /** The next set bit at or after from, or -1. */
    public int nextSetBit(int from) {
        int i = bits.nextSetBit(from);
        return i < size ? i : -1;
    }

    /** The next clear bit at or after from, or -1 when all up to the size are set. */
    public int nextClearBit(int from) {
        int i = bits.nextClearBit(from);
        return i < size ? i : -1;
    }

    public void xor(FixedBitSet other) {
        bits.xor(other.bits);
    }

    public FixedBitSet clone() {
        try {
            FixedBitSet c = (FixedBitSet) super.clone();
            c.bits = (BitSet) bits.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Writes bit pos with the given value into the file at offset. With all true, every byte up to
     * the one holding pos is written from this set, which also gives the file its full length.
     */
    public void pesistence(RandomAccessFile raf, int pos, boolean value, long offset, boolean all)
            throws IOException {
        int last = pos >> 3;
        if (all) {
            byte[] buf = new byte[last + 1];
            for (int i = bits.nextSetBit(0); i >= 0 && i < (last + 1) * 8; i = bits.nextSetBit(i + 1))
                buf[i >> 3] |= 1 << (i & 7);
            if (value)
                buf[last] |= 1 << (pos & 7);
            else
                buf[last] &= ~(1 << (pos & 7));
            raf.seek(offset);
            raf.write(buf);
        } else {
            raf.seek(offset + last);
            int b = raf.read();
            if (b < 0)
                b = 0;
            if (value)
                b |= 1 << (pos & 7);
            else
                b &= ~(1 << (pos & 7));
            raf.seek(offset + last);
            raf.write(b);
        }
    }

    /** Loads the bits written by {@link #pesistence}; bytes missing from the file read as clear. */
    public void initFromPesistence(RandomAccessFile raf, long offset) throws IOException {
        byte[] buf = new byte[(size + 7) >> 3];
        raf.seek(offset);
        int n = 0, r;
        while (n < buf.length && (r = raf.read(buf, n, buf.length - n)) > 0)
            n += r;
        bits.clear();
        for (int i = 0; i < size; i++)
            if ((buf[i >> 3] >> (i & 7) & 1) != 0)
                bits.set(i);
    }
}
