/*
 * Holds one sample message as a SampleMessageKey plus a payload array, and serializes it in the
 * layout documented on write: timestamp, flags, key length, data length, key bytes, then data
 * bytes. read parses the same layout, so the two must change together. Null data becomes
 * IOUtil.NULL_BYTES, and two-phase status comes from the key's flag.
 */
package com.fensalor.mq.remote.transfer.sample;

import com.fensalor.mq.remote.transfer.MQMessage;
import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.remote.util.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class SampleMessage extends MQMessage {
	protected final SampleMessageKey key;
	protected final byte[] data;

	SampleMessage(SampleMessageKey key, byte[] data) {
		this.key = key;
		this.data = (data == null) ? IOUtil.NULL_BYTES : data;
	}

	SampleMessage(int flag, long timestamp, byte[] key, byte[] data) {
		this(new SampleMessageKey(flag, timestamp, key), data);
	}

	public long getTimestamp() {
		return key.getTimestamp();
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "MSG(" + Long.toHexString(getTimestamp()) + ")";
	}

	@Override
	public MQMessageKey getKey() {
		return key;
	}

	public byte[] getKeyData() {
		return key.key;
	}

	@Override
	public int size() {
		// 20 header bytes, one long and three ints, plus Util.sizeOf of the key and of the data.
		return 8 + 4 + 4 + 4 + Util.sizeOf(key.key) + Util.sizeOf(data);
	}

	@Override
	public boolean twoPhaseTransfer() {
		return key.twoPhaseTransfer();
	}

	/**
	 * 保存消息时写入消息的格式说明： <code>
	 *  Timestamp:		long
	 *  Flags:			int
	 *  key Length:	int			//key数据的长度（非字符长度） 
	 *  data Length:		int			//数据的长度（非字符长度） 
	 *  key:				byte[]		//key数据
	 *  data:			byte[]		//数据
	 * </code>
	 */
	public void write(DataOutput out) throws IOException {
		out.writeLong(key.timestamp);
		out.writeInt(key.flag);
		out.writeInt(key.key.length);
		out.writeInt(data.length);
		out.write(key.key);
		out.write(data);
	}

	public static SampleMessage read(DataInput in) throws IOException {
		long timestamp = in.readLong();
		int flag = in.readInt();
		int keyLen = in.readInt();
		int dataLen = in.readInt();
		byte[] key = readBytes(in, keyLen);
		byte[] data = readBytes(in, dataLen);
		return new SampleMessage(flag, timestamp, key, data);
	}

	/**
	 * Memory grows only about as far as bytes really arrive, so an inflated length ends in an
	 * EOFException rather than one large allocation. E.g. len 20000 reads 8192, grows to 16384 and
	 * then to 20000, filling only the new tail each round; len 0 returns an empty array at once,
	 * and a negative len is rejected.
	 */
	private static byte[] readBytes(DataInput in, int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid length " + len);
		byte[] buf = new byte[Math.min(len, 8192)];
		int n = 0;
		while (true) {
			in.readFully(buf, n, buf.length - n);
			n = buf.length;
			if (n == len)
				return buf;
			buf = Arrays.copyOf(buf, (int) Math.min(len, 2L * n));
		}
	}
}
