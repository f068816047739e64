/*
 * Implements a JMS message on top of a WireMessage held in `control`, which stores headers, system
 * properties, customized properties, flags and the report word. Header getters read system
 * properties from `control` on first use and cache them in transient fields, and header setters
 * update both the cache and `control`. Property names are routed by prefix: MQ_FENSALOR_ names go
 * to provider handlers, JMSX names to extended handlers, and all other names to customized
 * properties. writeContent and readContent serialize the body through the writeBody and readBody
 * hooks, which a subclass fills in. They can apply a MessageCoding and record its symbol in the
 * MQ_FENSALOR_Encoding_Code customized property.
 */
package com.fensalor.jms.message;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.JmsExtentedProperties;
import com.fensalor.mq.message.MessageCoding;
import com.fensalor.mq.message.MessageEntity;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class MessageImpl implements Message, Serializable, MessageEntity,  JmsExtentedProperties {
	
	protected static final byte[] EMPTY_BODY = new byte[] {};

	private static final long serialVersionUID = 1107562521982692426L;
	/**
	 * Class names of the value types that setObjectProperty accepts. Matching is by exact class
	 * name, so a java.util.concurrent.atomic.AtomicInteger value is rejected even though it is a
	 * Number.
	 */
	private static final String[] sortedAcceptedTypes = {
		String.class.getName(),
		Boolean.class.getName(),
		Byte.class.getName(),
		Short.class.getName(),
		Integer.class.getName(),
		Long.class.getName(),
		Float.class.getName(),
		Double.class.getName()
	};

	static {
		// Arrays.binarySearch in setObjectProperty needs this array sorted. The static initializer
		// runs before any instance exists, so the search never sees it unsorted.
		Arrays.sort( sortedAcceptedTypes );
	}

	/**
	 * Message types
	 */
	public static final int TYPE_RAW_MESSAGE = 1;
	/**
	 * The base constructor passes the code from getType() to control.setMessageType. A subclass
	 * that overrides getType has its own code written into the wire message.
	 */
	public static final int TYPE_MESSAGE = 2;
	public static final int TYPE_STREAM_MESSAGE = 3;
	public static final int TYPE_MAP_MESSAGE = 4;
	public static final int TYPE_TEXT_MESSAGE = 5;
	public static final int TYPE_OBJECT_MESSAGE = 6;
	public static final int TYPE_BYTES_MESSAGE = 7;

	/**
	 * Body access modes
	 */
	protected static final int BODY_READABLE = 0x01;
	/**
	 * Bit flags combined in bodyMode. Both bits set (0x03) means the body can be read and written.
	 */
	protected static final int BODY_WRITEABLE = 0x02;

	/**
	 * Properties
	 */
	
	private final WireMessage control;
	// cached header values
	private transient String messageId;
	/**
	 * These caches are transient, so after Java deserialization they start as null and each getter
	 * reloads its value from `control`. A header whose stored value is null is looked up again on
	 * every call.
	 */
	private transient Destination replyTo;
	private transient Destination destination;
	private transient String type;
	private transient String correlationID;
	/**
	 * Names listed here are reported by getPropertyNames and by propertyExists even when no value
	 * has been set for them.
	 */
	private static final Set<String> providerProps = new HashSet<String>();
	static{
		providerProps.add("MQ_FENSALOR_DebugRouting");
		providerProps.add("MQ_FENSALOR_RoutingTrack");
		providerProps.add("MQ_FENSALOR_Coded_Size");
		providerProps.add("MQ_FENSALOR_Cipher_Protocols");
		providerProps.add("MQ_FENSALOR_Charset");
		providerProps.add("MQ_FENSALOR_Encoding_Code");
	}
	/**
	 * The same applies to these JMSX names. For example, propertyExists("JMSXAppID") is true, yet
	 * getObjectProperty("JMSXAppID") returns null.
	 */
	private static final Set<String> jmsxProps = new HashSet<String>();
	static{
		jmsxProps.add("JMSXAppID");
		jmsxProps.add("JMSXUserID");
		jmsxProps.add("JMSXDeliveryCount");
		jmsxProps.add("JMSXRcvTimestamp");
		jmsxProps.add("JMSXProducerTXID");
		jmsxProps.add("JMSXConsumerTXID");
		jmsxProps.add("JMSXState");
	}
	
	/**
	 * Read/Write attributes for body and properties
	 */
	private boolean readOnly = false;
	/**
	 * Starts readable and writeable. readContent narrows it to BODY_READABLE, and clearBody
	 * restores both bits.
	 */
	private int bodyMode = BODY_READABLE | BODY_WRITEABLE;

	/**
	 * Message body coder and the encoded body
	 */
	private transient MessageCoding coder;
	/**
	 * Holds body bytes that readContent could not decode because no suitable coder was set.
	 * writeContent then passes these bytes through unchanged, and the subclass body is never
	 * parsed.
	 */
	private transient byte[] encodedBody;

	public MessageImpl() {
		this(new WireMessage());
	}
	
	/**
	 * Copies headers and properties from any Message. setJMSReplyTo casts its value to
	 * DestinationImpl, so copying a message whose reply-to comes from another provider throws
	 * ClassCastException. Property names starting with JMSX or MQ_FENSALOR_ go through the special
	 * setters, so for those the copy keeps only what those setters store.
	 */
	public MessageImpl(Message msg) throws JMSException{
		// A foreign message's values pass through the checks of this class's setters. For example,
		// a property value whose type is not in sortedAcceptedTypes makes setObjectProperty throw
		// MessageFormatException.
		this(new WireMessage());
		setJMSMessageID(msg.getJMSMessageID());
		setJMSTimestamp(msg.getJMSTimestamp());
		setJMSCorrelationID(msg.getJMSCorrelationID());
		setJMSReplyTo(msg.getJMSReplyTo());
		setJMSDestination(msg.getJMSDestination());
		setJMSDeliveryMode(msg.getJMSDeliveryMode());
		setJMSRedelivered(msg.getJMSRedelivered());
		setJMSType(msg.getJMSType());
		setJMSExpiration(msg.getJMSExpiration());
		setJMSPriority(msg.getJMSPriority());
		Enumeration propertyNames = msg.getPropertyNames();
		while(propertyNames.hasMoreElements()){
			String propName=(String) propertyNames.nextElement();
			// setObjectProperty first calls checkWriteable. That check passes here because
			// readOnly is still false at this point.
			setObjectProperty(propName, msg.getObjectProperty(propName));
		}
		this.readOnly = false;
	}
	
	public MessageImpl(WireMessage control) {
		this.control = control;
		// Links the wire message back to this wrapper. getType() is called during construction, so
		// an override must not depend on subclass fields, which are not yet initialized at that
		// moment.
		control.setWrappedMessage(this);
		control.setMessageType(getType());
	}

	public int getType() {
		return TYPE_MESSAGE;
	}

	public WireMessage getControl() {
		return control;
	}

	public String getJMSMessageID() throws JMSException {
		if (messageId == null) {
			// The value stays cached after the first read. Later changes made directly on
			// `control` are not seen unless they go through setJMSMessageID.
			messageId = (String) control.getSystemProperty("JMSMessageID"); 
		}
		return messageId;
	}

	public void setJMSMessageID(String id) throws JMSException {
		this.messageId = id;
		control.setSystemProperty("JMSMessageID", messageId);
	}

	public long getJMSTimestamp() throws JMSException {
		return control.getTimestamp();
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		control.setTimestamp(timestamp);
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		// Byte-array correlation IDs are not supported. Both the getter and the setter throw the
		// unchecked UnsupportedOperationException rather than a JMSException.
		throw new UnsupportedOperationException();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		throw new UnsupportedOperationException();
	}

	public String getJMSCorrelationID() throws JMSException {
		if (correlationID == null) {
			correlationID = (String) control.getSystemProperty("JMSCorrelationID");
		}
		return correlationID;
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		this.correlationID = correlationID;
		// A null value removes the system property, so an uncached read returns null instead of an
		// old value.
		if (correlationID!=null){
			control.setSystemProperty("JMSCorrelationID", correlationID);
		}else{
			control.removeSystemProperty("JMSCorrelationID");
		}
	}

	public Destination getJMSReplyTo() throws JMSException {
		if (replyTo == null) {
			// The stored address string is turned back into a destination. Reply-to is stored by
			// getAddressNoOptions, so a reply-to rebuilt from `control` has no options.
			replyTo = DestinationImpl.fromAddress((String) control.getSystemProperty("JMSReplyTo"));
		}
		return replyTo;
	}

	public void setJMSReplyTo(Destination dest) throws JMSException {
		replyTo = dest;
		if (dest != null) {
			control.setSystemProperty("JMSReplyTo", ((DestinationImpl) dest).getAddressNoOptions());
		} else {
			control.removeSystemProperty("JMSReplyTo");
		}
	}

	public Destination getJMSDestination() throws JMSException {
		if (destination == null) {
			destination = DestinationImpl.fromAddress((String) control.getSystemProperty("JMSDestination"));
		}
		return destination;
	}

	public void setJMSDestination(Destination dest) throws JMSException {
		destination = dest;
		String address = null;
		// A destination that is not a DestinationImpl is kept in the cache, but its entry in
		// `control` is removed. Only the cache carries it until the cache is lost, for example
		// after Java deserialization.
		if ((dest != null) && (dest instanceof DestinationImpl)) {
			address=((DestinationImpl) dest).getAddress();
		}
		if(address!=null){
			control.setSystemProperty("JMSDestination", address);
		}else{
			control.removeSystemProperty("JMSDestination");
		}
	}

	public int getJMSDeliveryMode() throws JMSException {
		// Delivery mode is kept as a single boolean. setJMSDeliveryMode(99) stores false, and this
		// getter then returns NON_PERSISTENT.
		return control.isPersistable() ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		control.setPersistable(deliveryMode == DeliveryMode.PERSISTENT);
	}

	public boolean getJMSRedelivered() throws JMSException {
		return control.isRedelivered();
	}

	public void setJMSRedelivered(boolean b) throws JMSException {
		control.setRedelivered(b);
	}

	public String getJMSType() throws JMSException {
		if (type == null) {
			type = (String) control.getSystemProperty("JMSType");
		}
		return type;
	}

	public void setJMSType(String type) throws JMSException {
		this.type = type;
		control.setSystemProperty("JMSType", type);
	}

	public long getJMSExpiration() throws JMSException {
		return control.getExpiration();
	}

	public void setJMSExpiration(long timeToLive) throws JMSException {
		// The value is stored exactly as given; this class does no conversion from time-to-live to
		// an absolute time.
		control.setExpiration(timeToLive);
	}

	public int getJMSPriority() throws JMSException {
		return control.getPriority();
	}

	public void setJMSPriority(int priority) throws JMSException {
		control.setPriority(priority);
	}

	/**
	 * Clear all non-system properties
	 */
	public void clearProperties() throws JMSException {
		// getPropertyNames also yields the fixed JMSX and provider names. These are passed to
		// removeCustomizedProperty whether or not they are stored there.
		Enumeration names = getPropertyNames();
		while (names.hasMoreElements()) {
			String key=(String) names.nextElement();
			control.removeCustomizedProperty(key);
		}
		// reset delivery count
		control.setDeliveryCount(0);
		// reset routing track
		control.setRoutingTrack(null);
		// clear system properties, keeping the header values
		String[] headers = {"JMSMessageID", "JMSDestination", "JMSReplyTo", "JMSCorrelationID", "JMSType"};
		// The five header values are saved before clearSystemProperties and put back after it.
		// Other system properties, such as JMSXGroupID, JMSXUserID and the MQ_FENSALOR_ feedback
		// and event values, are dropped.
		Object[] saved = new Object[headers.length];
		for (int i = 0; i < headers.length; i++) {
			saved[i] = control.getSystemProperty(headers[i]);
		}
		control.clearSystemProperties();
		for (int i = 0; i < headers.length; i++) {
			// Only headers that had a value are restored, so a header that was absent stays
			// absent.
			if (saved[i] != null) {
				control.setSystemProperty(headers[i], (Serializable) saved[i]);
			}
		}
		// reset readOnly
		this.readOnly = false;
	}

	public boolean propertyExists(String name) throws JMSException {
		return control.containSystemProperty(name) 
				|| control.containCustomizedProperty(name) 
				|| providerProps.contains(name)
				|| jmsxProps.contains(name);
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		// Each typed getter goes through getProperty. An unhandled JMSX or MQ_FENSALOR_ name
		// therefore throws IllegalArgumentException before FormatConverter runs.
		return FormatConverter.toBoolean(getProperty(name));
	}

	public byte getByteProperty(String name) throws JMSException {
		return FormatConverter.toByte(getProperty(name));
	}

	public short getShortProperty(String name) throws JMSException {
		return FormatConverter.toShort(getProperty(name));
	}

	public int getIntProperty(String name) throws JMSException {
		return FormatConverter.toInt(getProperty(name));
	}

	public long getLongProperty(String name) throws JMSException {
		return FormatConverter.toLong(getProperty(name));
	}

	public float getFloatProperty(String name) throws JMSException {
		return FormatConverter.toFloat(getProperty(name));
	}

	public double getDoubleProperty(String name) throws JMSException {
		return FormatConverter.toDouble(getProperty(name));
	}

	public String getStringProperty(String name) throws JMSException {
		return FormatConverter.toString(getProperty(name));
	}

	public Object getObjectProperty(String name) throws JMSException {
		return getProperty(name);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Enumeration<String> getPropertyNames() throws JMSException {
		// Keys from customized properties come first, then the fixed JMSX and provider names. The
		// fixed names are appended whether or not a value exists, in HashSet iteration order.
		List hdrs = new ArrayList();
		for (String key : control.getCustomizedProperties().keySet()) {
			if(key.startsWith("MQ_FENSALOR_")&&key.startsWith("JMS")&&key.startsWith("JMSX")){
				continue;
			}
			hdrs.add(key);
		}
		
		hdrs.addAll(jmsxProps);
		hdrs.addAll(providerProps);

		return Collections.enumeration(hdrs);
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		setProperty(name, value);
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		setProperty(name, value);
	}

	public void setShortProperty(String name, short value) throws JMSException {
		setProperty(name, value);
	}

	public void setIntProperty(String name, int value) throws JMSException {
		setProperty(name, value);
	}

	public void setLongProperty(String name, long value) throws JMSException {
		setProperty(name, value);
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		setProperty(name, value);
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		setProperty(name, value);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		setProperty(name, value);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		// A null value goes on to setProperty. For a plain name it is stored as null in the
		// customized properties.
		if (value == null) {
			setProperty(name, null);
		} else if (Arrays.binarySearch(sortedAcceptedTypes, value.getClass().getName()) >= 0) {
			setProperty(name, (Serializable) value);
		} else {
			throw new MessageFormatException("unsupported property type: "+ value.getClass());
		}
	}

	/**
	 * The prefix decides where a name is looked up. A JMSX or MQ_FENSALOR_ name that is not handled
	 * throws IllegalArgumentException instead of returning null, and a null name throws
	 * NullPointerException.
	 */
	private Object getProperty(String name) {
		// MQ_FENSALOR_ is checked first, then JMSX. Names that start with JMS but not JMSX, such
		// as "JMSType", fall through to the customized properties, not to the header fields.
		if (name.startsWith("MQ_FENSALOR_")) {
			return getProviderSpecProperty(name);
		}
		if (name.startsWith("JMSX")) {
			return getJmsExtentedProperty(name);
		}
		return control.getCustomizedProperty(name);
	}

	private void setProperty(String key, Serializable value) throws JMSException {
		// The writeable check comes before name validation. On a read-only message, an empty name
		// therefore raises MessageNotWriteableException, not IllegalArgumentException.
		checkWriteable();
		if (StringUtils.isEmpty(key)){
			throw new IllegalArgumentException("The property name must not be null or empty.");
		}
		if (key.startsWith("MQ_FENSALOR_")){
			setProviderSpecProperty(key, value);
		}else if(key.startsWith("JMSX")){
			setJmsExtentedProperty(key, value);
		}else{
			control.setCustomizedProperty(key, value);
		}
	}

	/**
	 * Set the a non-system header without checking validity of the name or
	 * making the message writeable
	 * 
	 * @param key
	 * @param value
	 */
	protected void internalSetProperty(String key, Serializable value){
		// This skips the readOnly check and the prefix routing, so even an MQ_FENSALOR_ or JMSX
		// key is stored as a plain customized property.
		control.setCustomizedProperty(key, value);
	}

	protected void checkWriteable() throws MessageNotWriteableException {
		// readOnly guards only property writes made through setProperty. Body access is controlled
		// separately by bodyMode.
		if (readOnly) {
			throw new MessageNotWriteableException("Message is read only");
		}
	}

	protected boolean isBodyReadable() {
		return (bodyMode & BODY_READABLE) != 0;
	}

	protected boolean isBodyWriteable() {
		return (bodyMode & BODY_WRITEABLE) != 0;
	}

	protected void checkBodyReadable() throws MessageNotReadableException {
		if ((bodyMode & BODY_READABLE) == 0) {
			throw new MessageNotReadableException("Message body is write only");
		}
	}

	protected void checkBodyWriteable() throws MessageNotWriteableException {
		if ((bodyMode & BODY_WRITEABLE) == 0) {
			throw new MessageNotWriteableException("Message body is read only");
		}
	}

	protected void setBodyMode(int mode) {
		// Replaces the whole mask. For example, setBodyMode(BODY_WRITEABLE) makes the body
		// write-only, so checkBodyReadable then throws.
		bodyMode = mode;
	}

	public void clearBody() throws JMSException {
		// The readOnly flag is not checked here. Dropping encodedBody makes writeContent fall back
		// to the coder or to writeBody.
		bodyMode = BODY_READABLE | BODY_WRITEABLE;
		encodedBody = null;
		control.resetMessageData();
	}

	public void acknowledge() throws JMSException {
		try {
			control.acknowledge();
		} catch (MessageQueueException e) {
			// The queue-level failure is rethrown as a JMSException, as the Message interface
			// requires.
			throw JMSExceptionConverter.convert(e);
		}
	}

	private void setJmsExtentedProperty(String name, Object value) {
		// The casts throw ClassCastException on a wrong type, such as a Long for
		// JMSXDeliveryCount. AppID, ConsumerTXID, ProducerTXID and State are accepted and dropped.
		// Any other JMSX name, such as JMSXRcvTimestamp, is ignored on set, although the getter
		// reads it.
		if ("JMSXDeliveryCount".equals(name)) {
			control.setDeliveryCount((Integer) value);
		} else if ("JMSXAppID".equals(name)) {
		} else if ("JMSXConsumerTXID".equals(name)) {
		} else if ("JMSXGroupID".equals(name)) {
			control.setSystemProperty("JMSXGroupID", (String) value);
		} else if ("JMSXGroupSeq".equals(name)) {
			control.setSystemProperty("JMSXGroupSeq", (Integer) value);
		} else if ("JMSXProducerTXID".equals(name)) {
		} else if ("JMSXState".equals(name)) {
		} else if ("JMSXUserID".equals(name)) {
			control.setSystemProperty("JMSXUserID", (String) value);
		}
	}

	/**
	 * Provider names that are not matched are ignored on set. The casts here fail with
	 * ClassCastException when the value has the wrong type, for example a String for
	 * MQ_FENSALOR_DebugRouting.
	 */
	private void setProviderSpecProperty(String name, Serializable value) {
		if ("MQ_FENSALOR_RoutingTrack".equals(name)) {
			control.setRoutingTrack((String) value);
		} else if ("MQ_FENSALOR_DebugRouting".equals(name)) {
			control.setDebugRouting((Boolean) value);
		} else if ("MQ_FENSALOR_Compress_Algorithm".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_Cipher_Protocols".equals(name)) {
			control.setSystemProperty(name, value);
			//cipher protocols's mechanism was same as compress algorithm
		}else if (name.startsWith("MQ_FENSALOR_RP_")) {
			// Names under the RP_ and FB_ prefixes are exceptions to the silent ignore: an unknown
			// name there throws IllegalArgumentException from the helper. The Integer is unboxed,
			// so a null value throws NullPointerException.
			setReportBit(name, (Integer) value);
		} else if (name.startsWith("MQ_FENSALOR_FB_")) {
			setFeedbackProperty(name, value);
		} else if ("MQ_FENSALOR_Event_SubCode".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_Event_Type".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_Event_Src_Queue".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_Event_Src_Router".equals(name)) {
			control.setSystemProperty(name, value);
		} else if("MQ_FENSALOR_Coded_Size".equals(name)){
			control.setSystemProperty(name, value);
		}
	}

	private void setReportBit(String name, int value) {
		// This is a read-modify-write of the report word. Each WireMessageUtils setter gets the
		// old word, and the new word is written back, so the other report settings are carried
		// from the old word into the result.
		int old = control.getReport();
		int report;
		if ("MQ_FENSALOR_RP_EXC".equals(name)) {
			report = WireMessageUtils.setReportExc(old, value);
		} else if ("MQ_FENSALOR_RP_EXP".equals(name)) {
			report = WireMessageUtils.setReportExp(old, value);
		} else if ("MQ_FENSALOR_RP_COA".equals(name)) {
			report = WireMessageUtils.setReportCoa(old, value);
		} else if ("MQ_FENSALOR_RP_COD".equals(name)) {
			report = WireMessageUtils.setReportCod(old, value);
		} else {
			throw new IllegalArgumentException("Unsupported property:" + name);
		}
		control.setReport(report);
	}

	private int getReportBit(String name) {
		// Returns only the named report setting, decoded from the report word by WireMessageUtils.
		int report = control.getReport();
		if ("MQ_FENSALOR_RP_EXC".equals(name)) {
			return WireMessageUtils.getReportExc(report);
		} else if ("MQ_FENSALOR_RP_EXP".equals(name)) {
			return WireMessageUtils.getReportExp(report);
		} else if ("MQ_FENSALOR_RP_COA".equals(name)) {
			return WireMessageUtils.getReportCoa(report);
		} else if ("MQ_FENSALOR_RP_COD".equals(name)) {
			return WireMessageUtils.getReportCod(report);
		} else {
			throw new IllegalArgumentException("Unsupported property:" + name);
		}
	}

	private void setFeedbackProperty(String name, Serializable value) {
		// Accepts only five exact FB_ names. Any other name under the FB_ prefix throws instead of
		// being ignored.
		if ("MQ_FENSALOR_FB_Code".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_FB_ID".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_FB_Queue".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_FB_Router".equals(name)) {
			control.setSystemProperty(name, value);
		} else if ("MQ_FENSALOR_FB_REMARK".equals(name)) {
			control.setSystemProperty(name, value);
		} else {
			throw new IllegalArgumentException(unsupportedProviderProperty(name));
		}
	}

	private Object getFeedbackProperty(String name) {
		if ("MQ_FENSALOR_FB_Code".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_FB_ID".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_FB_Queue".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_FB_Router".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_FB_REMARK".equals(name)) {
			return control.getSystemProperty(name);
		} else {
			throw new IllegalArgumentException(unsupportedProviderProperty(name));
		}
	}
	private Object getJmsExtentedProperty(String name) {
		if ("JMSXDeliveryCount".equals(name)) {
			// Read from the control's own delivery counter, not from a stored property, which is
			// why clearProperties resets it separately.
			return control.getDeliveryCount();
		} else if ("JMSXAppID".equals(name)) {
			return null; // not supported
		} else if ("JMSXConsumerTXID".equals(name)) {
			return null; // not supported
		} else if ("JMSXGroupID".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("JMSXGroupSeq".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("JMSXProducerTXID".equals(name)) {
			return null; // not supported
		} else if ("JMSXState".equals(name)) {
			// JMSXState is always reported as Integer 0, whatever was set.
			return 0;
		} else if ("JMSXUserID".equals(name)) {
			return control.getSystemProperty("JMSXUserID");
		} else if ("JMSXRcvTimestamp".equals(name)) {
			return control.getSystemProperty("JMSXRcvTimestamp");
		}
		// A JMSX name not listed above, such as "JMSXFoo", throws here instead of returning null.
		throw new IllegalArgumentException("the property ["+name+"] is not valid JMS extend property.");
	}
	private Object getProviderSpecProperty(String name) {
		if ("MQ_FENSALOR_RoutingTrack".equals(name)) {
			return control.getRoutingTrack();
		} else if ("MQ_FENSALOR_DebugRouting".equals(name)) {
			return control.getDebugRouting();
		} else if ("MQ_FENSALOR_Charset".equals(name)) {
			//Message的字符集目前只支持UTF-8
			return "UTF-8";
		}else if ("MQ_FENSALOR_Encoding_Code".equals(name)){
			// Autoboxed to Integer. It is 0 when no encoding code is stored, because
			// setEncodingCode removes the key for 0.
			return getEncodingCode();
		}else if("MQ_FENSALOR_Coded_Size".equals(name)){
			// Written by writeContent with the encoded byte length whenever a coder encodes the
			// body.
			return control.getSystemProperty(name);
		}else if ("MQ_FENSALOR_Cipher_Protocols".equals(name)) {
			return control.getSystemProperty(name);
		}else if ("MQ_FENSALOR_Compress_Algorithm".equals(name)) {
			return control.getSystemProperty(name);
		}else if (name.startsWith("MQ_FENSALOR_RP_")) {
			return getReportBit(name);
		} else if (name.startsWith("MQ_FENSALOR_FB_")) {
			return getFeedbackProperty(name);
		} else if ("MQ_FENSALOR_Event_Src_Queue".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_Event_Src_Router".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_Event_SubCode".equals(name)) {
			return control.getSystemProperty(name);
		} else if ("MQ_FENSALOR_Event_Type".equals(name)) {
			return control.getSystemProperty(name);
		}
		throw new IllegalArgumentException(unsupportedProviderProperty(name));
	}
	
	private String unsupportedProviderProperty(String name) {
		return "the property ["+name+"] is not valid Fensalor MQ provided property.";
	}
	
	public void writeContent(DataByteArrayOutputStream out) throws IOException {
		// The encoding code is decided only when there are no held raw bytes. Held bytes keep the
		// code they arrived with, so a reader can still decode them later.
		if (encodedBody == null) {
			if (coder != null && coder.needEncode(this)) {
				setEncodingCode(coder.getSymbol());
			}else {
				setEncodingCode(0);
			}
		}
		// The coder takes precedence over held raw bytes. The body is written into a temporary
		// buffer that starts at 128 bytes and grows, then encoded, and the result is written out.
		if (coder != null && coder.needEncode(this)) {
			DataByteArrayOutputStream body = new DataByteArrayOutputStream(128);
			writeBody(body);
			byte[] cnt = coder.encode(this, body.toByteArray());
			try {
				//更新消息编码后大小
				this.setIntProperty("MQ_FENSALOR_Coded_Size", cnt.length);
			} catch (JMSException e) {
				//should not throws exception
			}
			out.write(cnt);
		} else if (encodedBody != null) {
			// Raw bytes that readContent could not decode are copied out as they are.
			out.write(encodedBody);
		} else {
			writeBody(out);
		}
	}

	@Override
	public void writeNullContent(DataByteArrayOutputStream out)	throws IOException {
		this.writeNullBody(out);
	}

	public void readContent(DataByteArrayInputStream in) throws IOException{
		// The encoding code comes from the properties, so properties must already be loaded when
		// the body is read. If decoding succeeds, the code is cleared so that a later writeContent
		// does not mark plain bytes as encoded.
		if (getEncodingCode() != 0) {
			if (coder != null && coder.needDecode(this)) {
				readBody(new DataByteArrayInputStream(coder.decode(this, in.toByteArray())));
				setEncodingCode(0);
			} else {
				// No coder can decode these bytes, so they are kept raw and readBody is not
				// called. The subclass body fields stay unset.
				encodedBody = in.toByteArray();
			}
		} else {
			readBody(in);
		}
		// After reading, the body is readable only. checkBodyWriteable then throws until clearBody
		// restores write access.
		bodyMode = BODY_READABLE;
	}

	@Override
	public void readNullContent() {
		this.readNullBody();
	}
	
	/**
	 * Empty hooks: the base message has no body, so nothing is written or read.
	 */
	protected void writeBody(DataByteArrayOutputStream out) throws IOException {
	}
	
	protected void readBody(DataByteArrayInputStream in) throws IOException{
	}
	
	protected void writeNullBody(DataByteArrayOutputStream out) throws IOException{
	}
	
	protected void readNullBody() {
	}
	
	/**
	 * Whether a body of the given length should be compressed
	 * 
	 * @param len
	 * @return
	 */
	protected boolean shouldCompress(int len) {
		// Always false in this class.
		return false;
	}

	/**
	 * @return the coder
	 */
	public MessageCoding getCoder() {
		return coder;
	}

	/**
	 * @param coder the coder to set
	 */
	public void setCoder(MessageCoding coder) {
		this.coder = coder;
	}

	public int getEncodingCode() {
		// The cast throws ClassCastException if something other than an Integer was stored under
		// this key, for example by internalSetProperty. A missing key means 0, which is treated as
		// not encoded.
		Integer code = (Integer) control.getCustomizedProperty("MQ_FENSALOR_Encoding_Code");
		if (code == null){
			return 0;
		}
		return code;
	}

	public void setEncodingCode(int code) {
		// Zero removes the key instead of storing 0, so an absent key and 0 read the same.
		if (code != 0) {
			control.setCustomizedProperty("MQ_FENSALOR_Encoding_Code", code);
		} else {
			control.removeCustomizedProperty("MQ_FENSALOR_Encoding_Code");
		}
	}

	public String toString() {
		String ret = getClass().getSimpleName();
		// Reads the destination directly from `control`, not from the cache. A destination that is
		// not a DestinationImpl therefore shows as null.
		String dest = (String)control.getSystemProperty("JMSDestination");
		ret += "[JMSMessageId:" + control.getCustomizedProperty("JMSMessageID") + ", JMSDestination:" + dest + "]";
		return ret;
	}

	/**
	 * 消息体是否只读
	 * @return
	 */
	public boolean isReadOnly() {
		// The flag is checked only by checkWriteable, which guards the property setters. Body
		// access depends on bodyMode instead.
		return readOnly;
	}

	/**
	 * 设置消息是否只读
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		// Changes only the property guard; bodyMode is left as it is.
		this.readOnly = readOnly;
	}

	/**
	 * 返回内部所包含的消息实体的大小
	 * @return 消息实体的大小
	 */
	public int internalGetBodyLength() {
		// Always 0 in this class.
		return 0;
	}
}
