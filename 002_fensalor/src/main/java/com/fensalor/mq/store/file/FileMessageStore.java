/*
 * Keeps messages in a single DBM file keyed by the serialized MessageHandle, with the serialized
 * WireMessage as value, and tracks a running byte count in usedVolume. open() must run before the
 * other operations: it creates the DBM and registers it with FileTruncationTask so periodic
 * rebuilds include it. close() unregisters and closes it. usedVolume starts at zero on open and is
 * rebuilt by getAll, which sums the sizes of all persistable handles, while non-persistable
 * records found while scanning are deleted.
 */
package com.fensalor.mq.store.file;

import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.DBM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FileMessageStore implements MessageStore {

	private File file;

	private DBM db;
	
	private final AtomicLong usedVolume = new AtomicLong(0L);
	
	private final Logger log = Logger.getLogger(MessageStore.class.getName());

	FileMessageStore(File file) {
		this.file = file;
	}

	public void open() throws MessageStoreException {
		// Opening twice has no effect: an existing DBM is kept.
		if(db == null) {
			try {
				File dir = file.getParentFile();
				// Missing parent directories are created; failing to create them surfaces as
				// MessageStoreException.
				if(dir!=null && !dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("can not make dirs for such a path:"+dir.getAbsolutePath());
				}
				db = new DBM(file, 17);
				FileTruncationTask.addDBM(db);
				usedVolume.set(0);
			}
			catch(IOException ex) {
				throw new MessageStoreException(ex);
			}
		}
	}

	public void close() throws MessageStoreException {
		if(db != null) {
			try {
				// Unregistered before closing so the truncation task stops seeing this DBM; the
				// finally block clears db even if close fails, so a later open() starts afresh.
				FileTruncationTask.removeDBM(db);
				db.close();
			}
			catch(IOException ex) {
				throw new MessageStoreException(ex);
			}
			finally {
				usedVolume.set(0);
				db = null;
			}
		}
	}

	public void delete() throws MessageStoreException {
		close();
		// A file that cannot be deleted is only logged, not reported as an error.
		if(!file.delete()) {
			log.warning("failed to delete dbm file: "+file);
		}
	}

	public boolean isTransactional() {
		return false;
	}

	public boolean add(MessageHandle handle, WireMessage msg) throws MessageStoreException {
		try {
			DataByteArrayOutputStream baos = new DataByteArrayOutputStream();
			msg.writeContent(baos);
			byte[] content = baos.toByteArray();
			// The size is recorded on the handle before its key is built, so remove() can subtract
			// it when later given that handle.
			handle.setMessageSize(content.length);

			byte[] key = handle.toByteArray();
			boolean ret = db.store(key, content, 1);
			// Only a successful store counts towards usedVolume.
			if(ret){
				usedVolume.addAndGet(content.length);
			}
			return ret;
		}
		catch(IOException ex) {
			throw new MessageStoreException(ex);
		}
	}

	public void addAll(Collection<WireMessage> msgs) throws MessageStoreException {
		try {
			DataByteArrayOutputStream baos = new DataByteArrayOutputStream();

			// One buffer serves all messages; reset() after each store keeps every value to its
			// own bytes.
			for(WireMessage msg: msgs) {
				msg.writeContent(baos);
				MessageHandle handle = msg.getMessageHandle();
				handle.setMessageSize(baos.size());

				byte[] key = handle.toByteArray();

				if(db.store(key, baos.toByteArray(), 1)){
					usedVolume.addAndGet(baos.size());
				}
				baos.reset();
			}

		}
		catch(IOException ex) {
			throw new MessageStoreException(ex);
		}
	}

	public WireMessage get(MessageHandle handle) throws MessageStoreException {
		try {
			byte[] key = handle.toByteArray();
			byte[] content = db.fetch(key);
			// An absent key yields null rather than an exception.
			if(content == null) {
				return null;
			}
			DataByteArrayInputStream baos = new DataByteArrayInputStream(content);
			return new WireMessage().readContent(baos);
		}
		catch(IOException ex) {
			throw new MessageStoreException(ex);
		}
	}

	public long getAll(Collection<MessageHandle> handles) throws MessageStoreException{
		return getAllKeys(handles);
	}

	public boolean remove(MessageHandle handle) throws MessageStoreException {
		try {
			byte[] key = handle.toByteArray();
			boolean ret = db.delete(key);
			if(ret){
				usedVolume.addAndGet(-handle.getMessageSize());
			}
			return ret;
		}
		catch(IOException ex) {
			throw new MessageStoreException(ex);
		}
	}

	public Collection<WireMessage> get(int limit) throws MessageStoreException {
		Collection<WireMessage> ret = new ArrayList<WireMessage>();
		List<byte[]> deleteKeys = new ArrayList<byte[]>();
		try {
			// ret.size() is tested before each key, so the walk stops once limit persistable
			// messages are collected; a record whose fetch returns null is skipped without
			// counting.
			for(byte[] key = db.firstkey(); key != null && ret.size()<limit; key = db.nextkey(key)) {
				MessageHandle handle = new MessageHandle(key);
				if(!handle.isPersistable()) {
					deleteKeys.add(key);
					continue;
				}
				byte[] msg = db.fetch(key);
				if(msg == null) {
					continue;
				}
				DataByteArrayInputStream baos = new DataByteArrayInputStream(msg);
				ret.add(new WireMessage().readContent(baos));
			}
		}
		catch(IOException ex) {
			throw new MessageStoreException(ex);
		}

		try {
			// Deletion waits until the walk ends, so the firstkey/nextkey sequence is not altered
			// while it runs.
			for(byte[] key : deleteKeys) {
				db.delete(key);
			}
		}
		catch(Exception e){
			throw new MessageStoreException(e);
		}
		return ret;
	}
	
	private long getAllKeys(Collection<MessageHandle> handles) throws MessageStoreException {
		List<byte[]> deleteKeys = new ArrayList<byte[]>();
		long max=0;
		long size=0;
		try {
			for(byte[] key = db.firstkey(); key != null; key = db.nextkey(key)) {
				MessageHandle handle = new MessageHandle(key);
				// max tracks the largest timestamp among all records, persistable or not; an empty
				// file returns 0.
				if(handle.getTimestamp() > max) {
					max = handle.getTimestamp();
				}
				if(handle.isPersistable()) {
					handles.add(handle);
					size+=handle.getMessageSize();
				}
				else {
					deleteKeys.add(key);
				}
			}
		}
		catch(IOException e){
			throw new MessageStoreException(e);
		}
		try {
			for(byte[] key : deleteKeys) {
				db.delete(key);
			}
		}
		catch(Exception e){
			throw new MessageStoreException(e);
		}
		// The summed sizes are added only after the deletions succeed; an exception above leaves
		// usedVolume unchanged.
		usedVolume.addAndGet(size);
		return max;
	}

	public long getUsedVolume(){
		return usedVolume.get();
	}
}
