package com.fensalor.mq.queue.record;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.record.Record;
import com.fensalor.mq.util.ByteUtils;
import com.fensalor.util.Uuid;

public final class MessageRecord implements Record{
	
	private final Uuid uuid; //guard primary key's uniqueness
	private final  long timestamp;// for secondary key
	
	public MessageRecord(Uuid uuid,long timestamp){
		this.uuid = uuid;	
		this.timestamp = timestamp;
	}
	
	public MessageRecord(MessageHandle messageHandle){
		this(messageHandle.getUid(),messageHandle.getTimestamp());
	}
	
	
	/**
	 * @see  com.fensalor.mq.record.Record#key2ByteArray()
	 */
	public byte[] key2ByteArray() {
		return uuid.toByteArray();
	}

	/**
	 * @see com.fensalor.mq.record.Record#value2ByteArray()
	 */
	public byte[] value2ByteArray() {
		return ByteUtils.convert64bits(timestamp);
	}


	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Record other) {
		// Assumes the other record is a MessageRecord, otherwise ClassCastException is thrown.
		MessageRecord rhs = (MessageRecord)other;
		long result = 0;// equals
		// Records with the same uuid are equal whatever their timestamps; different uuids are
		// ordered by timestamp, and equal timestamps by uuid.
		if (!uuid.equals(rhs.uuid)){
			//不相同才比较时间戳
			result = this.timestamp - rhs.timestamp;
			if (result == 0) {
				result = uuid.compareTo(rhs.uuid);
			}
		}
		// The long difference is reduced to its sign so it fits in the int result.
		return result < 0 ? -1: result == 0?0:1;
	}
	/**
	 * Equality follows compareTo, so it is consistent with the ordering; hashCode is not
	 * overridden here.
	 */
	public boolean equals(Object other){
		if (other instanceof MessageRecord){
			MessageRecord rhs = (MessageRecord)other;
			return 0 == this.compareTo(rhs);
		}else{
			return false;
		}
	}
}
