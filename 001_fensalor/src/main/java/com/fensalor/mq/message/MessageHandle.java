package com.fensalor.mq.message;

import com.fensalor.mq.Selectable;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * message handle for jms and mq. 
 * 
 *
 */
public final class MessageHandle implements Serializable, Cloneable, Selectable, Comparable<MessageHandle>
{ 
	/**
	 * Fixed so that serialized handles stay readable while the non-transient field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 3245451397426400351L; 

	/**
	 * The message identifier.
	 */
	private Uuid uid;

	/**
	 * The message priority level.
	 */
	private int priority;

	/**
	 * The message timestamp.
	 */
	private long timestamp;

	/**
	 * The absolute navigationTime value gmt for expiration (or zero if this never expires).
	 */
	private long expiration;

	/**
	 * Does this message mark as persistable(persistent)?
	 */
	private boolean persistable;

	/**
	 * The acknowledge callback for message to release various resources, such as file space.
	 */
	private transient Acknowledgable ack;

	/**
	 * Is this message is locked?
	 */
	private transient boolean locked;

	/**
	 * The local message identifier(sequence), not broadcast to other MQ Server in cluster environment.
	 */
	private transient long localId;

	/**
	 * byte size for this MessageWire when send
	 */
	private int messageSize;

	/**
	 * Constructs a message handle with the default priority and delivery modes 
	 * which is no parameters. 
	 */
	public MessageHandle()
	{

	}

	/**
	 * Constructs a message handle with the specified message and no timestamp.
	 * 
	 * @param message  message instance from wire.
	 */
	public MessageHandle(WireMessage message)
	{
		// -1 marks "no timestamp"; copy() uses the same value.
		this(message, -1);
	}

	/**
	 * Constructs a message handle with the specified message 
	 * and timestamp.
	 * 
	 * @param message    message instance from wire.
	 * @param timestamp  Message timestamp
	 */
	public MessageHandle(WireMessage message, long timestamp)
	{
		this.uid = message.getUid();
		this.priority = message.getPriority();
		this.timestamp = timestamp;
		this.expiration = message.getExpiration();
		this.persistable = message.isPersistable();

		// Links the wire message back to this handle, so both sides refer to each other from
		// construction on.
		message.setMessageHandle(this);
	}

	/**
	 * Constructs a message handle with the specified parameters.
	 * 
	 * @param uid         message's uid.
	 * @param priority    message's priority.
	 * @param timestamp   message's timestamp.
	 * @param expiration  message's expiration.
	 * @param persistable message's is persist.
	 * @param messageSize message's byte size.
	 */
	public MessageHandle(Uuid uid, int priority, long timestamp, long expiration,
		boolean persistable, int messageSize)
	{
		this.uid = uid;
		this.priority = priority;
		this.timestamp = timestamp;
		this.expiration = expiration;
		this.persistable = persistable; 
		this.messageSize = messageSize;
	}

	/**
	 * get the messageSize value.
	 * @return  the messageSize
	 */
	public int getMessageSize()
	{
		return messageSize;
	}

	/**
	 * set the messageSize value.
	 * @param messageSize the messageSize to set
	 */
	public void setMessageSize(int messageSize)
	{
		this.messageSize = messageSize;
	}

	/**
	 * set the uid value.
	 * @param uid the uid to set
	 */
	public void setUid(Uuid uid)
	{
		this.uid = uid;
	}

	/**
	 * set the timestamp value.
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Constructs a message handle being contained in a byte array.
	 * 
	 * @param content  a byte array.
	 */
	public MessageHandle(byte[] content)
	{
		try
		{ 
			DataByteArrayInputStream dis = new DataByteArrayInputStream(content);
			readContent(dis);
		}
		catch (IOException e)
		{ 
			// An IOException means the bytes are truncated or malformed. It is rethrown unchecked,
			// so callers decoding stored handles get no checked exception.
			throw new IllegalArgumentException("Invalid message handle");
		}
	}

	/**
	 * Returns a byte array that contains the message handle.
	 */
	public byte[] toByteArray()
	{
		try
		{
			// 256 is only the starting buffer size. The fixed record is 2+8+uuid+8+1+4 bytes, so
			// it normally fits without growing.
			DataByteArrayOutputStream baos = new DataByteArrayOutputStream(256);
			writeContent(baos);
			return baos.toByteArray();
		}
		catch (IOException e)
		{
			// Writing to an in-memory buffer is not expected to fail, so a failure here is treated
			// as an internal error rather than a caller error.
			throw new InternalError();
		}
	}

	/**
	 * Returns the message identifier in terms of a uuid.
	 */
	public Uuid getUid()
	{
		return uid;
	}

	
	/**
	 * @return the localId
	 */
	public long getLocalId()
	{
		return localId;
	}

	/**
	 * @param localId the localId to set
	 */
	public void setLocalId(long localId)
	{
		this.localId = localId;
	}

	/**
	 * Returns the priority level of the message.
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Returns the GMT time of the message.
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Returns the absolute navigationTime value gmt for expiration.
	 */
	public long getExpiration()
	{
		return expiration;
	}

	/**
	 * Does this message mark as persistable(persistent)?
	 */
	public boolean isPersistable()
	{
		return persistable;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	/**
	 * Returns a resource manager to get back system resources.
	 */
	public Acknowledgable getAcknowledgable()
	{
		return ack;
	}

	/**
	 * Sets a resource manager for the message.
	 * 
	 * @param ack  a resource manager for the message.
	 */
	public void setAcknowledgable(Acknowledgable ack)
	{
		this.ack = ack;
	}

	/**
	 * Cancels persist for the message.
	 */
	public void acknowledge() throws MessageQueueException
	{
		// The resource manager is dropped after the first call, so a repeated acknowledge does
		// nothing instead of releasing resources twice.
		if (ack != null)
		{
			ack.acknowledge(this);
			ack = null;
		}
	}

	/**
	 * Compares the specified object with this message handle for equality.
	 * 
	 * @param obj  the object to compare with.
	 */
	public boolean equals(Object obj)
	{		
		if (obj instanceof MessageHandle)
		{
			MessageHandle that = (MessageHandle)obj;		
			// Identity is the uid alone. Two handles with different priority or timestamp but the
			// same uid are equal and share a hash code.
			return uid.equals(that.uid);				
		}

		return false;
	}


	/**
	 * Returns a hash code value for the object.
	 */	
	public int hashCode()
	{
		return uid.hashCode();
	}

	/**
	 * Returns a string representation of the object.
	 */
	public String toString()
	{
		return "MessageHandle[uid=" + uid 
			+ ", priority" + priority 
			+ ", timestamp=" + timestamp 
			+ ", expiration=" + expiration				
			+ ", persistent=" + persistable
			+ "]";
	}

	/**
	 * 不对localId进行序列化
	 */
	public void writeContent(DataByteArrayOutputStream baos)
		throws IOException
	{
		// Priority is stored as 10 - priority, so with priorities 0..9 a higher priority gives a
		// smaller stored value (priority 9 is stored as 1, priority 0 as 10). Field order and
		// widths must match readContent exactly.
		baos.writeShort(10 - priority);
		baos.writeLong(timestamp);
		baos.writeUuid(uid);
		baos.writeLong(expiration);
		baos.writeByte(persistable ? 0x1 : 0x0);
		baos.writeInt(messageSize);				
	}

	/**
	 * Reads fields in the same order writeContent wrote them and fills this instance in place.
	 * Transient state (lock, local id, acknowledgable) keeps whatever it already held.
	 */
	public MessageHandle readContent(DataByteArrayInputStream bais)
		throws IOException
	{
		MessageHandle message = this;		
		// Undoes the 10 - priority mapping: a stored 1 becomes priority 9.
		message.priority = 10 - bais.readShort();
		message.timestamp = bais.readLong();
		message.uid = bais.readUuid();
		message.expiration = bais.readLong();
		// Any nonzero byte counts as persistent.
		message.persistable =  bais.readUnsignedByte() != 0x0;
		message.messageSize = bais.readInt();

		return message;
	}


	/**
	 * Returns a copy with the lock, local id, {@link Acknowledgable} and timestamp reset.
	 */
	public MessageHandle copy()
	{
		MessageHandle ret = null;
		try
		{
			// Shallow clone, so the copy shares the same Uuid object. The copy is equal to the
			// original and has the same hash.
			ret = (MessageHandle)clone();
			ret.locked = false;
			ret.localId = 0;
			ret.ack = null;			
			// Reset to the "no timestamp" marker used by the single-argument constructor.
			ret.timestamp = -1;
			ret.setAcknowledgable(null);
		}
		catch (CloneNotSupportedException ex)
		{// won't happen
		}
		return ret;
	}

	public Map<String, Object> toMap()
	{
		final Map<String, Object> map = new HashMap<String, Object>();

		map.put("uid", uid);
		map.put("priority", priority);
		map.put("timestamp", timestamp);		
		map.put("expiration", expiration);			
		map.put("persistent", persistable);

		return map;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * 判断消息是否有过期时间和是否已经失效
	 * 
	 * @return
	 */
	public boolean isExpired()
	{
		// An expiration of zero or less means the message never expires. Otherwise it has expired
		// once the wall-clock time reaches the expiration, boundary included.
		if (expiration > 0 && expiration <= System.currentTimeMillis())
			return true;

		return false;
	}

	public void setExpiration(long expiration)
	{
		this.expiration = expiration;
	}

	public int compareTo(MessageHandle other)
	{
		if (other != null)
		{
			 // Handles with the same uid order as equal whatever their timestamps, consistent with
			 // equals.
			 if (equals(other) )
				 return 0;
		}
		
		// Otherwise the order is by timestamp only. The difference is reduced to its sign, so very
		// large gaps still give -1 or 1.
		long timeDiff = this.timestamp - other.timestamp;
		
		return timeDiff < 0 ? -1 : (timeDiff == 0 ? 0 : 1);	
	}
}
