/*
 * Stores the split messages of one file in a single named Berkeley DB JE database, keyed by the
 * message sequence number as decimal text in UTF-8 bytes, with the serialized message content as
 * the value. open must run before add, get, getAll or remove, because each of them checks the
 * handle and throws IllegalStateException when it is absent. close drops the handle, and delete
 * closes it and then removes the database from the environment. getAll rebuilds the set of held
 * sequence numbers as a bit set and fills the file's transfer info from one stored message.
 */
package com.fensalor.mq.file.server.store;

import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.pool.unit.FilePoolUnit;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FixedBitSet;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.io.IOException;

public class DBFilePoolUnitStoreImpl implements FilePoolUnitStore {

    private Environment dbenv;
    private String name;
    private Database db;

    /**
     * @param dbenv Berkeley DB.
     * @param name the database name.
     */
    public DBFilePoolUnitStoreImpl(Environment dbenv, String name) {
        this.dbenv = dbenv;
        this.name = name;
        // The database is not opened here; open() creates the handle.
        this.db = null;
    }

    @Override
    public void add(int messageNo, WireMessage wireMessage) throws FileStoreException {
        checkState();
        byte[] data;
        try {
            DataByteArrayOutputStream bytes = new DataByteArrayOutputStream();
            // The message is serialized first, so an encoding failure surfaces before anything is
            // written.
            wireMessage.writeContent(bytes);
            data = bytes.toByteArray();
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
        try {
            // 按照文件传输的序号进行存储
            DatabaseEntry key = new DatabaseEntry(StringUtils.getBytesOfUTF8(messageNo));
            DatabaseEntry value = new DatabaseEntry(data);
            // A put with an existing sequence number replaces the earlier record, so adding a
            // slice again overwrites it.
            db.put(null/*txn*/, key, value);
        } catch (Exception e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public void close() throws FileStoreException {
        if (db != null) {
            try {
                db.close();
                // Clearing the field means a second close does nothing and later operations fail
                // in checkState.
                db = null;
            } catch (DatabaseException e) {
                throw new FileStoreException(e);
            }
        }
    }

    @Override
    public void delete() throws FileStoreException {
        // The handle is closed before the database is removed by name through the environment.
        close();
        try {
            dbenv.removeDatabase(null/*txn*/, name);
        } catch (DatabaseException e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public WireMessage get(int seqNo) throws FileStoreException {
        checkState();
        byte[] data = null;
        try {
            DatabaseEntry key = new DatabaseEntry(StringUtils.getBytesOfUTF8(seqNo));
            DatabaseEntry value = new DatabaseEntry();
            // Any status other than SUCCESS, such as a missing key, leaves data null and the
            // method returns null.
            if (db.get(null/*txn*/, key, value, LockMode.READ_COMMITTED) == OperationStatus.SUCCESS) {
                data = value.getData();
            }
        } catch (Exception e) {
            throw new FileStoreException(e);
        }
        if (data == null) {
            return null;
        }
        try {
            DataByteArrayInputStream bytes = new DataByteArrayInputStream(data);
            return (new WireMessage()).readContent(bytes);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public FixedBitSet getAll(FileTransportInfo fp) throws FileStoreException {
        checkState();
        boolean initBitSet = true;
        FixedBitSet bitset = null;
        Cursor cur =null;
        DataByteArrayInputStream bytes = null;
        try {
            // READ_UNCOMMITTED lets this scan see records that other writers have not yet
            // committed.
            cur = db.openCursor(null/*txn*/, CursorConfig.READ_UNCOMMITTED);
            DatabaseEntry key = new DatabaseEntry();
            DatabaseEntry value = new DatabaseEntry();
            OperationStatus retVal = cur.getNext(key, value, LockMode.DEFAULT);
            while (OperationStatus.SUCCESS.equals(retVal)) {
                // Keys are visited in byte order of their text, so "10" comes before "2"; each is
                // parsed back into its sequence number.
                int no = Integer.parseInt(StringUtils.getStringOfUTF8(key.getData()));
                // Only the first record visited is decoded: it fills fp through
                // FilePoolUnit.initFileInfo, and fp.getTotalMsgNum() then sizes the bit set.
                if (initBitSet) {
                    initBitSet = false;
                    bytes = new DataByteArrayInputStream(value.getData());
                    WireMessage wireMessage = (new WireMessage()).readContent(bytes);
                    FilePoolUnit.initFileInfo(wireMessage, fp);    //fileInfo
                    bitset = new FixedBitSet(fp.getTotalMsgNum());
                }
                bitset.set(no);

                retVal = cur.getNext(key, value, LockMode.DEFAULT);
            }
        } catch (Exception e) {
            throw new FileStoreException(e);
        } finally {
            // Only the stream from that first record needs closing; cursor close errors are
            // swallowed so they do not replace the result or an exception already thrown.
            FileUtil.close(bytes);
            if (cur != null) {
                try {cur.close();} catch (Exception e) {/*ignored */}
            }
        }

        // Null when the database holds no records, because the bit set is created only on the
        // first one.
        return bitset;
    }

    @Override
    public void open() throws FileStoreException {
        DatabaseConfig dbconfig = new DatabaseConfig();
        // A database with this name is created if it does not exist yet.
        dbconfig.setAllowCreate(true);
        dbconfig.setTransactional(true);

        try {
            db = dbenv.openDatabase(null/*txn*/, name, dbconfig);
        } catch (DatabaseException e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public void remove(int seqNo) throws FileStoreException {
        checkState();
        try {
            DatabaseEntry key = new DatabaseEntry(StringUtils.getBytesOfUTF8(seqNo));
            db.delete(null/*txn*/, key);
        } catch (Exception e) {
            throw new FileStoreException(e);
        }
    }

    @Override
    public boolean isTransactional() {
        return false;
    }

    private void checkState() {
        if (db == null) {
            throw new IllegalStateException("Database closed");
        }
    }
}
