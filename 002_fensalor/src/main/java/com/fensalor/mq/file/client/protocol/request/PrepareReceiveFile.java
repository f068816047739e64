/*
 * Request named NewPrepareReceiveFile that carries a pool, an id, the file UUID, and a bit set
 * flattened into an int array together with its size. quireHistory builds a FixedBitSet from those
 * two fields on each call, so both must be set, by the constructor or by the setters, before it is
 * called.
 */
package com.fensalor.mq.file.client.protocol.request;

import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FixedBitSet;
import com.fensalor.util.Uuid;

public final class PrepareReceiveFile extends FileTransportRequest {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * Filled from FixedBitSet.transform2byte and paired with bitSetSize. Each has its own setter,
	 * so the two can be replaced independently.
	 */
	private int[] bitSetBytes;

	private int bitSetSize;

	private String desPool;

	public PrepareReceiveFile(String desPool, Uuid uuid, String id, FixedBitSet bitSet) {
		super(uuid);
		// An empty pool or id throws IllegalArgumentException before the bit set is read. The bit
		// set itself is not checked for null.
		if (!(StringUtils.isEmpty(desPool) || StringUtils.isEmpty(id))) {
			this.desPool = desPool;
			this.id = id;
			bitSetBytes = bitSet.transform2byte();
			bitSetSize = bitSet.size();
		} else {
			throw new IllegalArgumentException();
		}
	}

	public PrepareReceiveFile() {
	}

	public String getRequestName() {
		return "NewPrepareReceiveFile";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FixedBitSet quireHistory() {
		return new FixedBitSet(bitSetSize, bitSetBytes);
	}

	public int[] getBitSetBytes() {
		return bitSetBytes;
	}

	public void setBitSetBytes(int[] bitSetBytes) {
		this.bitSetBytes = bitSetBytes;
	}

	public int getBitSetSize() {
		return bitSetSize;
	}

	public void setBitSetSize(int bitSetSize) {
		this.bitSetSize = bitSetSize;
	}

	public String getDesPool() {
		return desPool;
	}

	public void setDesPool(String desPool) {
		this.desPool = desPool;
	}

}
