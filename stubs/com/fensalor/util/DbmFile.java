// Part of the stand-ins for the host application server's classes com.fensalor.util.DBM and NewDBM:
// a persistent, thread-safe key-value file. Records are appended to the file (a store or a delete,
// each with its key), an index in memory maps each live key to its value in the file, and rebuild
// rewrites the file with the live records only.
package com.fensalor.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

abstract class DbmFile {
    private static final byte STORE = 1, DELETE = 2;
    private static final int RECORD_HEAD = 9; // type, key length, value length

    private final File file;
    private final int magic;
    private final TreeMap<Key, long[]> index = new TreeMap<Key, long[]>(); // key -> {value offset, value length}
    private RandomAccessFile raf;
    private long end;
    private long live; // bytes of the file held by live records, header included

    DbmFile(File file, int mode, int magic) throws IOException {
        this.file = file;
        this.magic = magic;
        open();
    }

    private void open() throws IOException {
        raf = new RandomAccessFile(file, "rw");
        index.clear();
        if (raf.length() == 0) {
            raf.writeInt(magic);
            end = live = 4;
            return;
        }
        long pos = 4;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != magic)
                throw new IOException("not a " + getClass().getSimpleName() + " file: " + file);
            live = 4;
            while (true) {
                int type = in.read();
                if (type < 0)
                    break;
                int klen = in.readInt(), vlen = in.readInt();
                byte[] key = new byte[klen];
                in.readFully(key);
                in.skipNBytes(vlen);
                long[] old = type == STORE ? index.put(new Key(key), new long[] { pos + RECORD_HEAD + klen, vlen })
                        : index.remove(new Key(key));
                if (old != null)
                    live -= RECORD_HEAD + key.length + old[1];
                if (type == STORE)
                    live += RECORD_HEAD + klen + vlen;
                pos += RECORD_HEAD + klen + vlen;
            }
        } catch (EOFException e) {
            // a record cut short by a crash: it is dropped below
        } catch (IOException e) {
            raf.close();
            throw e;
        }
        end = pos;
        raf.setLength(end);
    }

    private void checkOpen() throws IOException {
        if (raf == null)
            throw new IOException("closed: " + file);
    }

    private long append(byte type, byte[] key, byte[] value) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(RECORD_HEAD + key.length + value.length);
        b.put(type).putInt(key.length).putInt(value.length).put(key).put(value);
        raf.seek(end);
        raf.write(b.array());
        long at = end;
        end += b.capacity();
        return at;
    }

    /** Mode 0 inserts only (false if the key is there), any other mode inserts or replaces. */
    public synchronized boolean store(byte[] key, byte[] value, int mode) throws IOException {
        checkOpen();
        Key k = new Key(key.clone());
        long[] old = index.get(k);
        if (old != null && mode == 0)
            return false;
        long at = append(STORE, key, value);
        index.put(k, new long[] { at + RECORD_HEAD + key.length, value.length });
        if (old != null)
            live -= RECORD_HEAD + key.length + old[1];
        live += RECORD_HEAD + key.length + value.length;
        return true;
    }

    public boolean store(String key, byte[] value, int mode) throws IOException {
        return store(key.getBytes(StandardCharsets.UTF_8), value, mode);
    }

    /** The value stored under key, or null. */
    public synchronized byte[] fetch(byte[] key) throws IOException {
        checkOpen();
        long[] loc = index.get(new Key(key));
        if (loc == null)
            return null;
        byte[] value = new byte[(int) loc[1]];
        raf.seek(loc[0]);
        raf.readFully(value);
        return value;
    }

    public byte[] fetch(String key) throws IOException {
        return fetch(key.getBytes(StandardCharsets.UTF_8));
    }

    /** True if the key was there. */
    public synchronized boolean delete(byte[] key) throws IOException {
        checkOpen();
        Key k = new Key(key);
        long[] old = index.get(k);
        if (old == null)
            return false;
        append(DELETE, key, new byte[0]);
        index.remove(k);
        live -= RECORD_HEAD + key.length + old[1];
        return true;
    }

    public boolean delete(String key) throws IOException {
        return delete(key.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized boolean contains(byte[] key) throws IOException {
        checkOpen();
        return index.containsKey(new Key(key));
    }

    /** The first key in key order, or null when empty. */
    public synchronized byte[] firstkey() throws IOException {
        checkOpen();
        return index.isEmpty() ? null : index.firstKey().bytes.clone();
    }

    /** The key after the given one (which need not be there any more), or null at the end. */
    public synchronized byte[] nextkey(byte[] key) throws IOException {
        checkOpen();
        Key next = index.higherKey(new Key(key));
        return next == null ? null : next.bytes.clone();
    }

    /** Rewrites the file with only its live records once it is longer than size and holds dead ones. */
    public synchronized void rebuild(long size) throws IOException {
        checkOpen();
        if (end <= size || end == live)
            return;
        File tmp = new File(file.getPath() + ".rebuild");
        try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
            out.setLength(0);
            out.writeInt(magic);
            for (Map.Entry<Key, long[]> e : index.entrySet()) {
                byte[] key = e.getKey().bytes;
                byte[] value = new byte[(int) e.getValue()[1]];
                raf.seek(e.getValue()[0]);
                raf.readFully(value);
                out.writeByte(STORE);
                out.writeInt(key.length);
                out.writeInt(value.length);
                out.write(key);
                out.write(value);
            }
            out.getFD().sync();
        }
        raf.close();
        raf = null;
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        open();
    }

    public synchronized void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    /** Reads the magic number at the start of a file, or null when the file is missing or empty. */
    static Integer readMagic(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile() || f.length() < 4)
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            return in.readInt();
        }
    }

    private static final class Key implements Comparable<Key> {
        final byte[] bytes;

        Key(byte[] bytes) {
            this.bytes = bytes;
        }

        public int compareTo(Key o) {
            return Arrays.compare(bytes, o.bytes);
        }
    }
}
