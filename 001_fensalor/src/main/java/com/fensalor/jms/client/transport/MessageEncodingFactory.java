/*
 * Provides one shared message coder, built once: a chain holding an encryption coder and then a
 * GZip coder, added in that order and returned by every getMessageEncoding call.
 */
package com.fensalor.jms.client.transport;

import com.fensalor.jms.message.MessageCodingChain;
import com.fensalor.jms.util.EncryptEncoding;
import com.fensalor.jms.util.GZipEncoding;
import com.fensalor.mq.message.MessageCoding;

public class MessageEncodingFactory {
	
	/**
	 * Created eagerly at class load, so getInstance needs no locking.
	 */
	private final static MessageEncodingFactory instance = new MessageEncodingFactory();
	
	private final MessageCoding coder;
	
	private MessageEncodingFactory () {
		MessageCodingChain msgCoder = new MessageCodingChain();
		msgCoder.addCoder(new EncryptEncoding());
		msgCoder.addCoder(new GZipEncoding());
		this.coder = msgCoder;
	}
		
	public static MessageEncodingFactory getInstance() {
		return instance;
	}
	
	public MessageCoding getMessageEncoding() {
		return coder;
	}
	
}
