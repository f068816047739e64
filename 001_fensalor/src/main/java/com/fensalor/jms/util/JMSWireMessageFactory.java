/*
 * Builds WireMessage instances whose payload is a JMS bytes, text or object message, and reads a
 * wire message's content back as bytes or a string. Each typed create method stamps the message
 * through init and binds a typed JMS message with JmsMessageCoder.forType. It then fills that
 * message and calls serializeWrappedMessage so the wire message holds the serialized body.
 */
package com.fensalor.jms.util;

import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.message.ObjectMessageImpl;
import com.fensalor.jms.message.TextMessageImpl;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageFactory;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.util.Uuid;

import java.io.Serializable;

/**
 * 创建MQ消息类
 */
public final class JMSWireMessageFactory implements WireMessageFactory
{
	public WireMessage createWireMessage(int msgtyp)
	{
		// Unlike the typed creators, this sets no uid, timestamp or message id and serializes
		// nothing.
		WireMessage wm = new WireMessage();
		JmsMessageCoder.forType(wm, msgtyp);
		return wm;
	}

	public WireMessage createByteWireMessage(byte[] data) throws Exception
	{
		WireMessage wm = init(new WireMessage());
		// Type codes 7, 5 and 6 passed to forType pair with the bytes, text and object
		// implementation casts in these methods.
		BytesMessageImpl bmsg = (BytesMessageImpl)JmsMessageCoder.forType(wm, 7);
		bmsg.writeBytes(data);
		wm.serializeWrappedMessage();
		return wm;
	}

	public WireMessage createTextWireMessage(String text) throws Exception
	{
		WireMessage wm = init(new WireMessage());
		TextMessageImpl tmsg = (TextMessageImpl)JmsMessageCoder.forType(wm, 5);
		tmsg.setText(text);
		wm.serializeWrappedMessage();
		return wm;
	}

	public WireMessage createObjectWireMessage(Serializable object) throws Exception
	{
		WireMessage wm = init(new WireMessage());
		ObjectMessageImpl omsg = (ObjectMessageImpl)JmsMessageCoder.forType(wm, 6);
		omsg.setObject(object);
		wm.serializeWrappedMessage();
		return wm;
	}

	private WireMessage init(WireMessage wm)
	{
		// The message id is computed from the wire message last, so it sees the uid and timestamp
		// set just before.
		wm.setUid(Uuid.create());
		wm.setTimestamp(System.currentTimeMillis());
		wm.setSystemProperty("JMSMessageID", WireMessageUtils.getMessageId(wm));
		return wm;
	}

	public byte[] parseContentAsBytes(WireMessage msg, String encoding) throws Exception
	{
		// Decodes the wire message with a null second argument, then converts its content using
		// the given encoding.
		return JmsMessageCoder.parseContentAsBytes(JmsMessageCoder.decode(msg, null), encoding);
	}

	public String parseContentAsString(WireMessage msg, String encoding) throws Exception
	{
		return JmsMessageCoder.parseContentAsString(JmsMessageCoder.decode(msg, null), encoding);
	}

}
