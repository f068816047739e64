/*
 * Keeps wire messages in a key-value dbm file and tracks the total stored body bytes in
 * usedVolume. Each entry's key is the serialized message handle and its value is the serialized
 * message body. open must run before any read or write: it creates the parent directories, opens
 * the dbm and registers it with FileTruncationTask. close unregisters and drops the dbm, and
 * delete closes before removing the file. add and addAll raise the volume by each stored body's
 * length, remove lowers it by the size recorded in the handle, and the key scans delete entries
 * whose handle is not persistable.
 */
package com.fensalor.mq.store.file;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.NewDBM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class NewFileMessageStore implements MessageStore {
	private File file;
    /**
     * Null while the store is closed; open and close use null as the open/closed flag.
     */
    private NewDBM db;
    /**
     * Running byte total of stored bodies; open and close reset it to zero and getAll adds the
     * sizes found on disk.
     */
    private final AtomicLong usedVolume = new AtomicLong(0);
    private Logger log;

   {
	   log=Logger.getLogger(MessageStore.class.getName());
   }
   
    /*
     * the internal constructor, backed by the given dbm file.
     */
    NewFileMessageStore(File f) {
        this.file = f;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fensalor.mq.store.MessageStore#open()
     */
    public void open() throws MessageStoreException {
        // A second open on an already open store does nothing, so it neither reopens the file nor
        // resets the volume.
        if (db == null) {
            try {
                File dir = file.getParentFile();
                // A file path with no parent directory skips this check; a missing directory that
                // mkdirs cannot create becomes a MessageStoreException.
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    throw new IOException("can not make dirs for such a path:" + dir.getAbsolutePath());
                }
                db = new NewDBM(file, 17);
                FileTruncationTask.addDBM(db);
                // The volume starts at zero and counts only entries added afterwards or those
                // found later by getAll.
                this.usedVolume.set(0);
            } catch (IOException e) {
                throw new MessageStoreException(e);
            }

        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fensalor.mq.store.MessageStore#close()
     */
    public void close() throws MessageStoreException {
        if (db != null) {
            try {
               FileTruncationTask.removeDBM(db);
               db.close();
            } catch (IOException e) {
                throw new MessageStoreException(e);
            } finally {
                // Runs even when close throws, so the store always ends closed with zero volume
                // and a later open builds a fresh dbm.
                db = null;
                this.usedVolume.set(0);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fensalor.mq.store.MessageStore#delete()
     */
    public void delete() throws MessageStoreException {
        close();
        // A failed file delete is only logged; the method still returns normally.
        if(!file.delete()){
        	log.warning("failed to delete dbm file: " + file);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.fensalor.mq.store.MessageStore#isTransactional()
     */
    public boolean isTransactional() {
        return false;
    }

    /**
     * Adds a message the store
     * 
     * @param msg
     * @throws MessageStoreException
     */
    public boolean add(MessageHandle handle, WireMessage msg)
            throws MessageStoreException {
        try {
            DataByteArrayOutputStream bytesOut =
                new DataByteArrayOutputStream();
            msg.writeContent(bytesOut);
            byte[] data = bytesOut.toByteArray();
            // The body length goes into the handle before the handle is serialized, so the key
            // carries the size that remove later subtracts; a 120-byte body gives a key recording
            // 120 and raises the volume by 120.
            handle.setMessageSize(data.length);
            
            boolean stored = db.store(handle.toByteArray(), data, 1);
            if(stored){
               this.usedVolume.addAndGet(((long) data.length));
            }
            
            return stored;
        } catch (IOException e) {
            throw new MessageStoreException(e);
        }

    }

    /**
     * Stores each message under its own handle, which must not be null. There is no rollback, so
     * an IOException part way through leaves the earlier messages stored.
     */
    public void addAll(Collection<WireMessage> messages)
            throws MessageStoreException {
        try {
            DataByteArrayOutputStream bytesOut =
                new DataByteArrayOutputStream();

            for (WireMessage msg : messages) {
                msg.writeContent(bytesOut);
                MessageHandle handle = msg.getMessageHandle();
                handle.setMessageSize(bytesOut.size());
                boolean stored = db.store(handle.toByteArray(), bytesOut.toByteArray(), 1);
                if(stored){
                   this.usedVolume.addAndGet(((long) bytesOut.size()));
                }
                // Without the reset, the second message's value would also hold the first
                // message's bytes, and its recorded size would include them.
                bytesOut.reset();
            }

        } catch (IOException e) {
            throw new MessageStoreException(e);
        }

    }

    public WireMessage get(MessageHandle handle) throws MessageStoreException {
        try {

            // The lookup key is the handle's bytes, so the handle must carry the same fields, size
            // included, as when the message was added; a missing key returns null.
            byte[] data = db.fetch(handle.toByteArray());
            if (data == null) {
                return null;
            }
            DataByteArrayInputStream inputStreamm = new DataByteArrayInputStream(data);
            WireMessage msg = new WireMessage();
            msg = msg.readContent(inputStreamm);
            return msg;

        } catch (IOException e) {
            throw new MessageStoreException(e);
        }
    }

    public long getAll(Collection<MessageHandle> messages)
            throws MessageStoreException {
        return getAllKeys(messages);
    }

    /**
     * Walks keys in dbm order from firstkey and returns up to size messages decoded from
     * persistable entries; size 0 or less returns an empty list. Non-persistable keys do not count
     * toward size. They are collected and deleted only after the walk ends, without changing the
     * volume.
     */
    public Collection<WireMessage> get(int size) throws MessageStoreException {
    	byte[] data;
        List<byte[]> toDeleteKeys = new ArrayList<byte[]>();
        Collection<WireMessage> messages = new ArrayList<WireMessage>();
        try {
            byte[] key = db.firstkey();
            int cnt = 0;
            while (key != null && cnt < size) {
                MessageHandle handle = new MessageHandle(key);
                if(handle.isPersistable()) {
                     data=db.fetch(key);
                     // A key whose value is missing is skipped and not counted.
                     if(data == null) {
                    	 key = db.nextkey(key);
                    	 continue;
                     }
                	DataByteArrayInputStream inputStreamm = new DataByteArrayInputStream(data);
                    WireMessage msg = new WireMessage();
                    msg = msg.readContent(inputStreamm);
                    messages.add(msg);
                    cnt++;
                }else{
                	toDeleteKeys.add(key);
                }
               
                key = db.nextkey(key);
            }
        } catch (IOException e) {
            throw new MessageStoreException(e);
        }
        
        try {
        	for(byte[] delKey : toDeleteKeys) {
        		db.delete(delKey);
        	}
        	
        } catch(Exception e) {
        	throw new MessageStoreException(e);
        }
      
        return messages;

    }

    /**
     * Scans every key and adds each persistable handle to messages. It deletes non-persistable
     * entries after the scan and returns the largest handle timestamp, 0 for an empty store;
     * handles stamped 5 and 9 give 9.
     */
    private long getAllKeys(Collection<MessageHandle> messages)
            throws MessageStoreException {
        long currentTimestamp = 0;
        byte[] key;
        List<byte[]> toDeleteKeys = new ArrayList<byte[]>();
        long persistableVolume = 0;
        try {
            key = db.firstkey();
            while (key != null) {
                MessageHandle handle = new MessageHandle(key);
                if(handle.getTimestamp() > currentTimestamp) {
                  currentTimestamp = handle.getTimestamp();
                }
               
                if(handle.isPersistable()) {
                	messages.add(handle);
                	persistableVolume+=handle.getMessageSize();
                } else {
                	toDeleteKeys.add(key);
                }
                
                key = db.nextkey(key);
            }
        } catch (IOException e) {
            throw new MessageStoreException(e);
        }
        
        try {
        	for(byte[] delKey : toDeleteKeys) {
        		db.delete(delKey);
        	}
        	
        }catch(Exception e) {
        	throw new MessageStoreException(e);
        }
        
        // The sum of the recorded persistable sizes is added to the current volume rather than
        // replacing it.
        this.usedVolume.addAndGet(persistableVolume);
        
        return currentTimestamp;
    }

    public boolean remove(MessageHandle handle) throws MessageStoreException {
        try {

            boolean removed = db.delete(handle.toByteArray());
            if (removed) {
                // The volume drops by the size recorded in the handle, and only when the dbm
                // reports that the entry existed.
                this.usedVolume.addAndGet(-((long) handle.getMessageSize()));
            }

            return removed;

        } catch (IOException e) {
            throw new MessageStoreException(e);
        }

    }

	public long getUsedVolume() {
		return this.usedVolume.get();
	}

}
