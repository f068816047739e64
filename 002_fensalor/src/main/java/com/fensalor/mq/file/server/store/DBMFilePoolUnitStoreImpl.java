/*
 * Spreads the split messages of one file over num NewDBM files named 0.db through (num-1).db in
 * one directory, choosing a slice by taking the sequence number modulo num. Each slice is a Store
 * that holds its file and, once open() has run, its NewDBM handle; add, get and remove find the
 * slice and use the decimal sequence number as the key. getAll walks every slice to rebuild the
 * set of held sequence numbers, close releases each handle, and delete closes and then removes the
 * slice files.
 */
package com.fensalor.mq.file.server.store;

import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.pool.unit.FilePoolUnit;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FixedBitSet;
import com.fensalor.util.NewDBM;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class DBMFilePoolUnitStoreImpl implements FilePoolUnitStore {
    private Map<Integer, Store> stores;
    /**
     * Slice count; a num of zero creates no slices and makes every modulo below throw
     * ArithmeticException.
     */
    private int num;

    /**
     * Get the slices num
     */
    public int getNum() {
        return num;
    }

    /**
     * Create the dbm slices
     * 
     * @param num the specified num
     */
    public DBMFilePoolUnitStoreImpl(File name, int num) {
        this.num = num;
        stores = new HashMap<Integer, Store>();

        for (int i = 0; i < num; i++) {
            Store store = new Store(i, name);
            stores.put(i, store);
        }
    }

    @Override
    public void add(int messageNo, WireMessage wireMessage) throws FileStoreException {
        try {
            DataByteArrayOutputStream bytes = new DataByteArrayOutputStream();
            wireMessage.writeContent(bytes);
            byte[] data = bytes.toByteArray();
            // Slice choice: with num = 4, message 10 goes to slice 10 % 4 = 2 and is stored under
            // the key "10".
            int index = messageNo % num;
            Store store = stores.get(index);
            // A slice has a handle only after open(); before that getDb returns null.
            NewDBM db = store.getDb();
            db.store(String.valueOf(messageNo), data, 1);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public FixedBitSet getAll(FileTransportInfo fp) throws FileStoreException {
        FixedBitSet result = null;
        boolean initBitset = true;
        Iterator<Entry<Integer, Store>> iter = stores.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Integer, Store> entry = iter.next();
            Store store = entry.getValue();
            NewDBM dbm = store.getDb();
            try {
                // Walks each slice's keys with firstkey and nextkey until null; the keys are the
                // decimal strings written by add, parsed back into sequence numbers.
                byte[] key = dbm.firstkey();
                while (key != null) {
                    int index = Integer.parseInt(StringUtils.getStringOfUTF8(key));
                    // The first key found in any slice supplies the message that fills fp and
                    // sizes the bit set from fp.getTotalMsgNum(); an empty store leaves result
                    // null.
                    if (initBitset) {
                        //文件信息
                        WireMessage wireMessage = get(dbm, key);
                        FilePoolUnit.initFileInfo(wireMessage, fp);
                        initBitset = false;
                        result = new FixedBitSet(fp.getTotalMsgNum());
                    }
                    result.set(index);
                    key = dbm.nextkey(key);
                }
            } catch (Exception e) {
                throw new FileStoreException(e);
            } 
        }
        return result;
    }

    @Override
    public void close() throws FileStoreException {
        Iterator<Entry<Integer, Store>> it = stores.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Integer, Store> entry = it.next();
            Store store = entry.getValue();
            if (store.getDb() != null) {
                try {
                    store.getDb().close();
                } catch (IOException e) {
                    throw new FileStoreException(e);
                } finally {
                    // The handle is cleared even when close throws, so open() will create a new
                    // one for that slice; the exception still ends the walk over the remaining
                    // slices.
                    store.setDb(null);
                }
            }
        }
    }

    @Override
    public void delete() throws FileStoreException {
        close();
        Iterator<Entry<Integer, Store>> iterator = stores.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Store> entry = iterator.next();
            Store store = entry.getValue();
            // Files are removed only after close() has released the slice handles.
            if (store.getFile() != null) {
                store.getFile().delete();
            }
        }
    }

    @Override
    public WireMessage get(int seqNo) throws FileStoreException {

        try {
            // 按照文件传输的序号取模进行存储
            int index = seqNo;
            // Java's % keeps the sign of seqNo, so a negative number gives a negative remainder;
            // with num = 4, -6 % 4 = -2, which Math.abs maps to slice 2.
            index = index % num;
            if (index < 0) {
                index = Math.abs(index);
            }

            Store store = stores.get(index);
            NewDBM db = store.getDb();
            // When fetch returns null, the method returns null instead of decoding.
            byte[] data = db.fetch(String.valueOf(seqNo));
            if (data == null) {
                return null;
            }
            DataByteArrayInputStream bais = new DataByteArrayInputStream(data);
            WireMessage wireMessage = (new WireMessage()).readContent(bais);
            return wireMessage;
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    /**
     * Decodes the record under a raw key already read from a slice; getAll uses it because it
     * holds the key as bytes, not as a sequence number.
     */
    private WireMessage get(NewDBM dbm, byte[] key) throws FileStoreException {
        try {
            byte[] data = dbm.fetch(key);
            if (data == null) {
                return null;
            }
            DataByteArrayInputStream bais = new DataByteArrayInputStream(data);
            WireMessage wireMessage = (new WireMessage()).readContent(bais);
            return wireMessage;
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public boolean isTransactional() {
        return false;
    }

    @Override
    public void open() throws FileStoreException {
        Iterator<Entry<Integer, Store>> iter = stores.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Integer, Store> entry = iter.next();
            Store store = entry.getValue();
            // Slices that already have a handle are skipped, so calling open again only reopens
            // slices that were closed.
            if (store.getDb() == null) {
                try {
                    File pfile = store.getFile().getParentFile();
                    // The parent directory is created on demand, and a failure to create it aborts
                    // open with FileStoreException.
                    if (pfile != null && !pfile.exists()) {
                        if (!pfile.mkdirs()) {
                            throw new Exception("Failed to make dir:" + pfile.getAbsolutePath());
                        }
                    }
                    NewDBM dbm = new NewDBM(store.getFile(), 17);
                    store.setDb(dbm);
                } catch (Exception e) {
                    throw new FileStoreException(e);
                }
            }
        }
    }

    @Override
       public void remove(int seqNo) throws FileStoreException {
           try {         
               int index = seqNo;
               // The slice is chosen with the same modulo as in add, and the key is then deleted
               // from it.
               index = index % num;             
               Store store = stores.get(index);
               NewDBM db = store.getDb();
               db.delete(String.valueOf(seqNo));
           } catch (IOException e) {
               throw new FileStoreException(e);
           }
       }

    private static class Store {
        private int seq;
        private File file;
        private NewDBM db;

        Store(int seq, File path) {
            this.seq = seq;
            // Each slice file is named by its index, such as 3.db, under the given directory.
            this.file = new File(path, seq + ".db");
        }

        /**
         * Get the seq no
         */
        public int getSeq() {
            return seq;
        }

        /**
         * Get the file
         */
        public File getFile() {
            return file;
        }

        /**
         * Get the dbm
         */
        public NewDBM getDb() {

            return db;
        }

        /**
         * Set the dbm
         */
        public void setDb(NewDBM db1) {
            this.db = db1;
        }
    }
}
