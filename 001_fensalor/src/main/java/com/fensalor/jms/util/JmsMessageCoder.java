/*
 * Turns a WireMessage into the typed MessageImpl chosen by its integer type code, and reads the
 * body of a typed message back as bytes or text. Each decode overload builds the object through
 * forType and fills it from the wire bytes. The codec overload also links the result back onto the
 * WireMessage, and the byte-array overload first reads the WireMessage itself from the buffer.
 * Both parse methods give an empty body for the message, object, stream and map types, and throw
 * IllegalArgumentException on an unknown code.
 */
package com.fensalor.jms.util;

import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.message.MapMessageImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.message.ObjectMessageImpl;
import com.fensalor.jms.message.RawMessage;
import com.fensalor.jms.message.StreamMessageImpl;
import com.fensalor.jms.message.TextMessageImpl;
import com.fensalor.mq.message.MessageCoding;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.DataByteArrayInputStream;

import java.io.IOException;

/**
 * A utility class that decodes messages and extracts their content.
 *
 * Message types: 1 raw, 2 message, 3 stream, 4 map, 5 text, 6 object, 7 bytes.
 */
public class JmsMessageCoder {
    /**
     * Charset used when a caller passes none; a null charset given to the bytes parser also falls
     * back to it.
     */
    public static final String DEF_CHARSET = "utf-8";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private JmsMessageCoder() {}

    //绑定raw、codec
    public static MessageImpl decode(WireMessage message, MessageCoding codec) throws MessageQueueException {
	int type = message.getMessageType();
	byte[] content;
	try {
	    content = message.getMessageData();
	} catch (IOException e) {
	    throw new MessageQueueException("Unable to get message data", e);
	}

	assert(content != null);

	MessageImpl msg = null;
	// Type 1 skips readContent: the bytes are kept verbatim as raw data and no codec is attached.
	if (type == 1) {
	    msg = new RawMessage(message);
	    ((RawMessage)msg).setRawData(content);
	} else {
	    try {
		msg = forType(message, type);
		msg.setCoder(codec);
		msg.readContent(new DataByteArrayInputStream(content));
	    } catch (IOException e) {
		throw new MessageQueueException("Unable to decode message", e);
	    }
	}

	// Checks that the built class reports the requested type code; this runs only with assertions
	// enabled.
	assert(msg.getType() == type);
	// Links the decoded object back onto the wire message and records its type there.
	message.setWrappedMessage(msg);
	message.setMessageType(type);
	return msg;
    }

    /**
     * Unlike the codec overload, this one attaches no codec and does not link the result back onto
     * the WireMessage. It sends a zero-length body to readNullContent, and type 1 also goes
     * through readContent here.
     */
    public static MessageImpl decode(WireMessage message) throws Exception {
	try {
	    int type = message.getMessageType();
	    MessageImpl msg = forType(message, type);
	    byte[] content = message.getMessageData();
	    if (content.length == 0)
		msg.readNullContent();
	    else
		msg.readContent(new DataByteArrayInputStream(content));
	    return msg;
	} catch (IOException e) {
	    throw new MessageQueueException("Unable to decode message", e);
	}
    }

    /**
     * Reads the wire envelope from the buffer first, then decodes its body with the overload
     * above.
     */
    public static MessageImpl decode(byte[] data) throws Exception {
	DataByteArrayInputStream dataIn = new DataByteArrayInputStream(data);
	WireMessage message = new WireMessage();
	message.readContent(dataIn);
	return decode(message);
    }

    /**
     * One empty array is returned for every bodiless type on every call, so callers must not write
     * into it.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    public static byte[] parseContentAsBytes(MessageImpl msg, String charset) throws Exception {
	byte[] content = null;
	int msgType = msg.getType();
	switch (msgType) {
	case 2: // message
	case 6: // object
	case 3: // stream
	case 4: // map
	    content = EMPTY_BYTES;
	    break;

	case 5: // text
	    // For example, a text body "ab" with utf-8 gives the two bytes 0x61 0x62.
	    content = ((TextMessageImpl)msg).getText().getBytes(charset == null? DEF_CHARSET : charset);
	    break;

	case 1: // raw
	    content = ((RawMessage)msg).getRawData();
	    break;

	case 7: // bytes
	    content = ((BytesMessageImpl)msg).getBody();
	    break;

	default:
	    throw new IllegalArgumentException("Invalid message type: " + msgType);
	}
	return content;
    }

    /**
     * Parses the content of the specified message as an array of bytes.
     */
    public static byte[] parseContentAsBytes(MessageImpl msg) throws Exception {
	return parseContentAsBytes(msg, DEF_CHARSET);
    }

    public static String parseContentAsString(MessageImpl msg) throws Exception {
	return parseContentAsString(msg, DEF_CHARSET);
    }

    /**
     * Parses the content of the specified message as a string.
     */
    public static String parseContentAsString(MessageImpl msg, String charset) throws Exception {
	byte[] content = null;

	int msgType = msg.getType();
	switch (msgType) {
	case 2: // message
	case 6: // object
	case 3: // stream
	case 4: // map
	    content = EMPTY_BYTES;
	    break;

	case 5: // text
	    // Text is returned as is, so the charset plays no part for this type.
	    return ((TextMessageImpl)msg).getText();

	case 1: // raw
	    content = ((RawMessage)msg).getRawData();
	    break;

	case 7: // bytes
	    content = ((BytesMessageImpl)msg).getBody();
	    break;

	default:
	    throw new IllegalArgumentException("Invalid message type: " + msgType);
	}
	// A null body from the raw or bytes getter yields null rather than an empty string, while the
	// four bodiless types give an empty string.
	return content == null? null : new String(content, charset);
    }

    /**
     * Builds an empty message of the class matching the type code, bound to the wire message; no
     * content is read here.
     */
    public static MessageImpl forType(WireMessage message, int type) {
	switch (type) {
	case 2: // message
	    return new MessageImpl(message);

	case 5: // text
	    return new TextMessageImpl(message);

	case 7: // bytes
	    return new BytesMessageImpl(message);

	case 3: // stream
	    return new StreamMessageImpl(message);

	case 4: // map
	    return new MapMessageImpl(message);

	case 6: // object
	    return new ObjectMessageImpl(message);

	case 1: // raw
	    return new RawMessage(message);

	default:
	    throw new IllegalArgumentException("Invalid message type: " + type);
	}
    }
}
