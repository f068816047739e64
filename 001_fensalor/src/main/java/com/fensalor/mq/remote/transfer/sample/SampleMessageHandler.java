/*
 * Stands for one message stored in its own file, named from its timestamp. Only the header fields
 * stay in memory, and the payload sits behind weak references. Static save writes a new file and
 * pins the payload through saveRef, while load reads just the header and key of an existing file,
 * leaving getData to fetch the payload at data_offset on demand. saveMessage, load and data_offset
 * share the file layout, so they must change together.
 */
package com.fensalor.mq.remote.transfer.sample;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.util.DataOutputStream2;
import com.fensalor.mq.remote.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class SampleMessageHandler implements Comparable<SampleMessageHandler> {
	private static Logger logger = Env.env.getLogger(SampleMessageHandler.class);

	public static final byte[] NULL_DATA = new byte[0];

	private SampleMessageHandler(File file) {
		this.file = file;
	}

	public SampleMessageKey key;
	public long source_timestamp;
	/**
	 * Weak caches: once collected, getData rereads the payload from the file and getMessage
	 * rebuilds the message.
	 */
	public WeakReference<byte[]> dataRef;
	public WeakReference<SampleMessage> msgRef;

	/**
	 * Taken from the file header on load or from the payload on save; 0 makes getData return
	 * NULL_DATA without opening the file.
	 */
	public int data_size;

	public final File file;

	/**
	 * Strong reference that keeps the saved payload reachable, so dataRef is not cleared.
	 */
	private byte[] saveRef;

	/**
	 * Set once the file has been written or was loaded, which makes save skip rewriting it.
	 */
	AtomicBoolean saved = new AtomicBoolean(false);

	AtomicBoolean deleted = new AtomicBoolean(false);

	public long getTimestamp() {
		return key.getTimestamp();
	}

	@Override
	public int compareTo(SampleMessageHandler o) {
		// Orders by key timestamp only; source_timestamp takes no part.
		long r = getTimestamp() - o.getTimestamp();
		if (r > 0)
			return 1;
		else if (r < 0)
			return -1;
		return 0;
	}

	@Override
	public String toString() {
		return "MSG(source=" + Long.toHexString(source_timestamp)
				+ ",timestamp=" + Long.toHexString(key.timestamp) + ")";
	}

	public long getSourceTimestamp() {
		return source_timestamp;
	}

	public int size() {
		// Same formula as SampleMessage.size, not the file length; the file has 8 more bytes for
		// source_timestamp.
		return 8 + 4 + 4 + 4 + key.key.length + data_size;
	}

	public byte[] getData() throws IOException {
		byte[] data = null;
		if (dataRef != null)
			data = dataRef.get();
		if (data == null) {
			if (this.data_size == 0) {
				data = NULL_DATA;
			} else {
				// Seeks past the 28-byte fixed header and the key, then reads exactly data_size
				// bytes.
				RandomAccessFile in = new RandomAccessFile(file, "r");
				try {
					in.seek(data_offset());
					data = new byte[this.data_size];
					in.readFully(data);
				} finally {
					in.close();
				}
			}
			dataRef = new WeakReference<byte[]>(data);
		}
		return data;
	}

	public SampleMessage getMessage() throws IOException {
		SampleMessage msg = null;
		if (msgRef != null)
			msg = msgRef.get();
		if (msg == null) {
			msg = new SampleMessage(key, getData());
			msgRef = new WeakReference<SampleMessage>(msg);
		}
		return msg;
	}

	public boolean delete() {
		file.delete();
		return true;
	}

	public void save() throws IOException {
		// This pins the data in memory and writes the file if it is not yet written.
		saveRef = getData();
		// For a handler from load, saved is already true, so this only reads the payload from disk
		// and pins it.
		if (!saved.get())
			saveMessage();
	}

	private void saveMessage() throws IOException {
		DataOutputStream2 out = new DataOutputStream2(new BufferedOutputStream(
				new FileOutputStream(file)));
		try {
			out.writeLong(key.timestamp);
			out.writeLong(source_timestamp);
			out.writeInt(key.flag);
			// key数据的长度（非字符长度）
			out.writeInt(key.key.length);
			byte[] data = dataRef.get();
			if (data == null)
				data = NULL_DATA;
			this.data_size = data.length;
			out.writeInt(this.data_size);
			out.write(key.key);
			// Checks that the bytes written before the data match data_offset, which getData
			// relies on to seek.
			Env.assertThat(out.size() == data_offset());
			out.write(data);

		} finally {
			out.close();
		}
		saved.set(true);
	}

	/*
	 * SampleMessage: long timestamp; long source_timestamp; int flag; int
	 * key_length; int data_size; byte[] key; byte[] data;
	 */
	public int data_offset() {
		return 8 + 8 + 4 + 4 + 4 + Util.sizeOf(key.key);
	}

	public static String filename(long timestamp) {
		// load rejects any file whose name differs from this name for its stored timestamp.
		return Util.fixZero(timestamp) + ".msg";
	}

	/**
	 * The file path comes from the timestamp alone, so an existing file for the same timestamp is
	 * replaced.
	 */
	public static SampleMessageHandler save(File dir, long timestamp,
			long source_timestamp, int flag, byte[] key, byte[] data)
			throws IOException {

		if (data == null)
			data = IOUtil.NULL_BYTES;
		SampleMessageHandler h = new SampleMessageHandler(new File(dir,
				filename(timestamp)));
		h.key = new SampleMessageKey(flag, timestamp, key);
		h.source_timestamp = source_timestamp;
		h.dataRef = new WeakReference<byte[]>(data);
		h.save();
		return h;
	}

	/**
	 * Returns null for a missing file, a directory, a name not ending in .msg, or a stored
	 * timestamp that does not match the name. A truncated header raises EOFException.
	 */
	public static SampleMessageHandler load(File file) throws IOException {
		if (!file.exists() || file.isDirectory()
				|| !file.getName().endsWith(".msg"))
			return null;
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(file)));
		try {
			SampleMessageHandler h = new SampleMessageHandler(file);
			long timestamp = in.readLong();
			if (!file.getName().equals(filename(timestamp)))
				return null;
			h.source_timestamp = in.readLong();
			int flag = in.readInt();
			int key_length = in.readInt();
			h.data_size = in.readInt();
			byte[] key = new byte[key_length];
			in.readFully(key);
			h.key = new SampleMessageKey(flag, timestamp, key);
			h.saved.set(true);
			return h;
		} finally {
			in.close();
		}
	}
}
