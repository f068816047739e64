/*
 * Holds one queued message's headers, its system and custom property maps, and its body bytes, and
 * converts all of it to and from a versioned binary layout. writeContent emits headers, then both
 * property maps, then the body, and readContent consumes the same sequence in the same order, so
 * the writer and reader must change together. The body is either raw bytes or is produced on
 * demand from a wrapped MessageEntity, and size queries throw until body bytes are held. Delivery
 * count, connection id, creator and dead-letter details live in the system property map so they
 * travel with the serialized form, while the handle, the connection id field and the wrapped
 * entity are transient.
 */
package com.fensalor.mq.message;

import com.fensalor.mq.Selectable;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WireMessage implements Serializable, MessageSystemProperties, Cloneable, Selectable {
	/**
	 * Bits of the header's flags byte; a message that is both persistent and redelivered encodes
	 * as 0x03.
	 */
	private static final int F_PERSISTENT = 0x01;

	private static final int F_REDELIVERED = 0x02;

	private static final long serialVersionUID = -1613744840977939893L;

	/**
	 * Written first in every header; readHeaders rejects any other value with an IOException.
	 */
	public static final int STREAM_VERSION = 4;

	private Uuid uid;

	private long timestamp;

	private long expiration;

	/**
	 * Default used until a setter or a header read replaces it; it travels as an unsigned short,
	 * so values from 0 to 65535 round-trip.
	 */
	private int priority = 4;

	private boolean persistable = true;

	private String destRouter;

	private String destination;

	/**
	 * Null whenever no hops are recorded; the writer treats null and empty alike as a count of
	 * zero, and the reader turns a zero count back into null.
	 */
	private List<String> hopList;

	/**
	 * Any non-null value, even an empty one, is what getDebugRouting reports as debug routing
	 * being on.
	 */
	private String routingTrack;

	private boolean redelivered;

	private int messageType;

	private byte[] messageData;

	private int report;

	/**
	 * Named values such as DeliveryCount, ConnectionId and the dead-letter details are kept here
	 * rather than in fields, so they are written and read with the properties block.
	 */
	private final Map<String, Serializable> systemProperties = new HashMap<String, Serializable>();

	private final Map<String, Serializable> customizedProperties = new HashMap<String, Serializable>();

	/**
	 * Transient, so Java serialization does not carry it.
	 */
	private transient MessageHandle handle;

	private transient String connectionId;

	private transient MessageEntity wrappedMessage;

	public WireMessage() {
		initSysProperties();
	}

	public int getReport() {
		return report;
	}

	public void setReport(int report) {
		this.report = report;
	}

	/**
	 * Removes any DeliveryCount entry so getDeliveryCount falls back to 0; clearSystemProperties
	 * calls it again after clearing the map.
	 */
	private void initSysProperties() {
		systemProperties.remove("DeliveryCount");
	}

	public Uuid getUid() {
		return uid;
	}

	public void setUid(Uuid uid) {
		this.uid = uid;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean persistent() {
		return persistable;
	}

	public void setPersistable(boolean persistable) {
		this.persistable = persistable;
	}

	public boolean isRedelivered() {
		return redelivered;
	}

	public void setRedelivered(boolean redelivered) {
		this.redelivered = redelivered;
	}

	/**
	 * Returns 0 when the property is absent; a stored value is cast to Integer.
	 */
	public int getDeliveryCount() {
		Integer deliveryCount = (Integer) systemProperties.get("DeliveryCount");
		if (deliveryCount == null) {
			return 0;
		}
		return deliveryCount;
	}

	public void setDeliveryCount(int deliveryCount) {
		systemProperties.put("DeliveryCount", deliveryCount);
	}

	/**
	 * The field is transient and readProperties only restores the map, so on the first read the
	 * field is filled from the ConnectionId system property and then cached.
	 */
	public String getConnectionId() {
		if (connectionId == null && systemProperties.containsKey("ConnectionId")) {
			connectionId = (String) systemProperties.get("ConnectionId");
		}
		return connectionId;
	}

	/**
	 * Keeps the field and the system property in step; null removes the property instead of
	 * storing a null value.
	 */
	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		if (connectionId != null) {
			systemProperties.put("ConnectionId", connectionId);
		} else {
			systemProperties.remove("ConnectionId");
		}
	}

	public String getDestRouter() {
		return destRouter;
	}

	public void setDestRouter(String router) {
		this.destRouter = router;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Returns a new array on each call, or null when no hops are recorded.
	 */
	public String[] getHopArray() {
		if (hopList == null) {
			return null;
		}
		return hopList.toArray(new String[hopList.size()]);
	}

	/**
	 * Null or empty input drops the list; otherwise the names are appended to any hops already
	 * held rather than put in their place.
	 */
	public void setHopArray(String[] names) {
		if (names == null || names.length == 0) {
			if (hopList != null) {
				hopList.clear();
				hopList = null;
			}
			return;
		}
		if (hopList == null) {
			hopList = new ArrayList<String>();
		}
		for (String name : names) {
			hopList.add(name);
		}
	}

	public void addHop(String name) {
		if (hopList == null) {
			hopList = new ArrayList<String>();
		}
		hopList.add(name);
	}

	public boolean containsHop(String name) {
		if (hopList == null) {
			return false;
		}
		return hopList.contains(name);
	}

	public void clearHopList() {
		if (hopList != null) {
			hopList.clear();
			hopList = null;
		}
	}

	public String getRoutingTrack() {
		return routingTrack;
	}

	public void setRoutingTrack(String track) {
		this.routingTrack = track;
	}

	public boolean getDebugRouting() {
		return routingTrack != null;
	}

	/**
	 * Turning it on keeps an existing track and only sets an empty one when there is none; turning
	 * it off discards the track.
	 */
	public void setDebugRouting(boolean v) {
		if (v) {
			if (routingTrack == null) {
				routingTrack = "";
			}
		} else {
			routingTrack = null;
		}
	}

	public MessageHandle getMessageHandle() {
		return handle;
	}

	public void setMessageHandle(MessageHandle handle) {
		this.handle = handle;
	}

	/**
	 * Size of the message data plus a fixed allowance for headers and properties.
	 */
	public int getMessageSize() {
		// With 1,000 bytes of data this gives 1,200; it throws IllegalStateException while
		// messageData is still null.
		return getMessageDataSize() + 200;
	}

	@SuppressWarnings("unchecked")
	public <T extends MessageEntity> T getWrappedMessage() throws MessageQueueException {
		return (T) wrappedMessage;
	}

	/**
	 * Also copies the entity's type into messageType so that headers written later carry it; the
	 * entity must be non-null.
	 */
	public void setWrappedMessage(MessageEntity wrappedMessage) {
		this.wrappedMessage = wrappedMessage;
		this.messageType = wrappedMessage.getType();
	}

	/**
	 * When no raw bytes are held, the wrapped entity is serialized into a new buffer on every call
	 * and the result is not kept; serializeWrappedMessage stores it.
	 */
	public byte[] getMessageData() throws IOException {
		if (messageData == null && wrappedMessage != null) {
			DataByteArrayOutputStream os = new DataByteArrayOutputStream();
			wrappedMessage.writeContent(os);
			return os.toByteArray();
		} else {
			return messageData;
		}
	}

	/**
	 * Fixes the body bytes so that getMessageDataSize, getMessageSize and toMap work; after this,
	 * later changes to the wrapped entity no longer show in the data.
	 */
	public void serializeWrappedMessage() throws Exception {
		this.messageData = getMessageData();
	}

	public Map<String, Serializable> getCustomizedProperties() {
		return customizedProperties;
	}

	public Serializable getCustomizedProperty(String prop) {
		return customizedProperties.get(prop);
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getCustomizedProperty(String prop, Class<T> type) {
		Serializable o = getCustomizedProperty(prop);
		return o == null ? null : (T) o;
	}

	public void removeCustomizedProperty(String prop) {
		customizedProperties.remove(prop);
	}

	public boolean containCustomizedProperty(String prop) {
		return customizedProperties.containsKey(prop);
	}

	public void setCustomizedProperty(String key, Serializable value) {
		customizedProperties.put(key, value);
	}

	public void setSystemProperty(String name, Serializable value) {
		systemProperties.put(name, value);
	}

	public void removeSystemProperty(String name) {
		systemProperties.remove(name);
	}

	public void clearSystemProperties() {
		systemProperties.clear();
		initSysProperties();
	}

	public boolean containSystemProperty(String key) {
		return systemProperties.containsKey(key);
	}

	public Serializable getSystemProperty(String key) {
		return systemProperties.get(key);
	}

	public Map<String, Serializable> getSystemProperties() {
		return systemProperties;
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getSystemPropertya(String prop, Class<T> type) {
		Serializable o = getSystemProperty(prop);
		return o == null ? null : (T) o;
	}

	/**
	 * Throws until body bytes exist, whether set directly, read from a stream or fixed by
	 * serializeWrappedMessage.
	 */
	public int getMessageDataSize() {
		if (messageData == null) {
			throw new IllegalStateException("Must serialize first.");
		}
		return messageData.length;
	}

	void setMessageData(byte[] data) {
		this.messageData = data;
	}

	/**
	 * Headers are read first because they size messageData, then the property maps, then the body
	 * fills that array.
	 */
	public final WireMessage readContent(DataByteArrayInputStream is) throws IOException {
		readHeaders(is);
		readProperties(is);
		is.read(messageData);
		return this;
	}

	/**
	 * Returns the body length from the header and leaves the body unread, so callers place it
	 * themselves, as readContent and the report decoder do.
	 */
	int readHeaders(DataByteArrayInputStream is) throws IOException {
		int version = is.readUnsignedShort();
		if (version != STREAM_VERSION) {
			throw new IOException("Stream version mismatch:" + version);
		}
		int _flags = is.readUnsignedByte();
		int _messageType = is.readUnsignedByte();
		int dataLength = is.readInt();
		// At this point the remaining bytes still include the rest of the headers and the
		// properties, so the check rejects a negative or oversized length before the array is
		// allocated.
		if (dataLength < 0 || dataLength > is.available()) {
			throw new IOException("Invalid message data length:" + dataLength);
		}
		this.messageData = new byte[dataLength];
		this.uid = is.readUuid();
		this.timestamp = is.readLong();
		this.expiration = is.readLong();
		this.priority = is.readUnsignedShort();
		// Decodes the flags byte: 0x03 sets both persistable and redelivered, 0x01 only
		// persistable.
		this.persistable = (_flags & F_PERSISTENT) != 0;
		this.redelivered = (_flags & F_REDELIVERED) != 0;
		this.destRouter = is.readUTF();
		this.destination = is.readUTF();
		final int sz = is.readUnsignedShort();
		if (sz == 0) {
			this.hopList = null;
		} else {
			this.hopList = new ArrayList<String>(sz);
			for (int i = 0; i < sz; i++) {
				this.hopList.add(is.readUTF());
			}
		}
		this.routingTrack = is.readUTF();
		this.report = is.readInt();
		this.messageType = _messageType;
		return dataLength;
	}

	/**
	 * Each map is preceded by an unsigned byte count (0 to 255) and followed by that many
	 * key/value pairs; a zero count leaves the existing map as it is instead of clearing it.
	 */
	void readProperties(DataByteArrayInputStream is) throws IOException {
		int msgPropCount = is.readUnsignedByte();
		if (msgPropCount > 0) {
			systemProperties.clear();
			for (int i = 0; i < msgPropCount; i++) {
				String name = (String) IOHelper.readBasicObject(is);
				Serializable value = IOHelper.readBasicObject(is);
				systemProperties.put(name, value);
			}
		}
		int prtPropCount = is.readUnsignedByte();
		if (prtPropCount > 0) {
			customizedProperties.clear();
			for (int i = 0; i < prtPropCount; i++) {
				String name = (String) IOHelper.readBasicObject(is);
				Serializable value = IOHelper.readBasicObject(is);
				customizedProperties.put(name, value);
			}
		}
	}

	/**
	 * The body is computed once, so the length written in the header matches the bytes written
	 * after the properties.
	 */
	public final void writeContent(DataByteArrayOutputStream os) throws IOException {
		final byte[] dataBody = getMessageData();
		writeHeaders(os, dataBody.length);
		writeProperties(os);
		os.write(dataBody);
	}

	/**
	 * The length comes from the caller rather than the body, which lets report encoding write
	 * headers that declare no data.
	 */
	void writeHeaders(final DataByteArrayOutputStream os, final int dataLength) throws IOException {
		int _flags = 0x00;
		if (this.persistable) {
			_flags |= F_PERSISTENT;
		}
		if (this.redelivered) {
			_flags |= F_REDELIVERED;
		}
		os.writeShort(STREAM_VERSION);
		os.writeByte(_flags);
		os.writeByte(messageType);
		os.writeInt(dataLength);
		os.writeUuid(uid);
		os.writeLong(timestamp); // timestamp
		os.writeLong(expiration); // Expiration
		os.writeShort(priority); // priority
		os.writeUTF(destRouter);
		os.writeUTF(destination);
		// Null and empty hop lists both become a zero count.
		if (hopList == null || hopList.isEmpty()) {
			os.writeShort(0);
		} else {
			final int sz = hopList.size();
			os.writeShort(sz);
			for (int i = 0; i < sz; i++) {
				os.writeUTF(hopList.get(i));
			}
		}
		os.writeUTF(routingTrack);
		os.writeInt(report);
	}

	void writeProperties(DataByteArrayOutputStream os) throws IOException {
		// Each count is written as a single byte, matching the unsigned byte that readProperties
		// reads.
		os.writeByte(systemProperties.size());
		for (Map.Entry<String, Serializable> e : systemProperties.entrySet()) {
			IOHelper.writeBasicObject(os, e.getKey());
			IOHelper.writeBasicObject(os, e.getValue());
		}
		os.writeByte(customizedProperties.size());
		for (Map.Entry<String, Serializable> e : customizedProperties.entrySet()) {
			IOHelper.writeBasicObject(os, e.getKey());
			IOHelper.writeBasicObject(os, e.getValue());
		}
	}

	@Override
	public final String toString() {
		return String.format("[uid=%s,priority=%d,messageType=%d,timestamp=%d,destRouter=%s,dest=%s]", uid, priority,
				messageType, timestamp, destRouter, destination);
	}

	/**
	 * Acknowledges at most once: the handle is dropped after a successful call, so repeat calls do
	 * nothing.
	 */
	public void acknowledge() throws MessageQueueException {
		if (handle != null) {
			handle.acknowledge();
			handle = null;
		}
	}

	public int getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType
	 *            the messageType to set
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public boolean isPersistable() {
		return persistable;
	}

	/**
	 * Object.clone copies fields by reference, so the copy shares the property maps, hop list,
	 * body array and handle with this message.
	 */
	@Override
	public WireMessage clone() {
		try {
			WireMessage msg = (WireMessage) super.clone();
			return msg;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> prop = new HashMap<String, Object>();
		prop.put("uid", getUid());
		prop.put("timestamp", getTimestamp());
		prop.put("expiration", getExpiration());
		prop.put("priority", getPriority());
		prop.put("persistable", isPersistable());
		prop.put("redelivered", isRedelivered());
		prop.put("deliveryCount", getDeliveryCount());
		prop.put("connectionId", getConnectionId());
		prop.put("destRouter", getDestRouter());
		prop.put("destQueue", getDestination());
		prop.put("messageType", getMessageType());
		prop.put("routingTrack", getRoutingTrack());
		prop.put("debugRouting", getDebugRouting());
		prop.put("messageDataSize", getMessageDataSize());
		prop.put("JMSDeliveryMode", isPersistable() ? "PERSISTENT" : "NON_PERSISTENT");
		prop.put("JMSPriority", getPriority());
		prop.put("JMSTimestamp", getTimestamp());
		prop.putAll(this.systemProperties);
		prop.putAll(this.customizedProperties);
		return prop;
	}

	public String getCreatedUserId() {
		return (String) systemProperties.get("CreatedUserId");
	}

	public void setCreatedUserId(String createdUserId) {
		systemProperties.put("CreatedUserId", createdUserId);
	}

	public String getCreatedAppId() {
		return (String) systemProperties.get("CreatedApp");
	}

	public void setCreatedAppId(String appId) {
		systemProperties.put("CreatedApp", appId);
	}

	/**
	 * Drops the held body; with a wrapped entity getMessageData serializes it again, otherwise
	 * size queries throw.
	 */
	public void resetMessageData() {
		this.messageData = null;
	}

	public String getDeathCause() {
		return (String) getSystemProperty("DeathCause");
	}

	public void setDeathCause(String deathCause) {
		setSystemProperty("DeathCause", deathCause);
	}

	public void setDeathType(int deathType) {
		setSystemProperty("DeathType", deathType);
	}

	/**
	 * Unboxes the stored value, so the DeathType property is expected to be present as an Integer.
	 */
	public int getDeathType() {
		return (Integer) getSystemProperty("DeathType");
	}

	public void setOriginalExpiredTime(long time) {
		setSystemProperty("OriginalExpiredTime", time);
	}

	/**
	 * Unboxes the stored value, so the OriginalExpiredTime property is expected to be present as a
	 * Long.
	 */
	public long getOriginalExpiredTime() {
		return (Long) getSystemProperty("OriginalExpiredTime");
	}

	public void setDeadLetterSource(String src) {
		systemProperties.put("DLSrc", src);
	}

	public void setDeadLetterSourceRouter(String srcRouter) {
		systemProperties.put("DLSrcRouter", srcRouter);
	}

	public String getDeadLetterSource() {
		return (String) systemProperties.get("DLSrc");
	}

	public String getDeadLetterSrcRouter() {
		return (String) systemProperties.get("DLSrcRouter");
	}

}
