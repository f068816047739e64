/*
 * Builds wire messages from bytes, text, serializable objects or a type code, and decodes a
 * message body into bytes or a string using a named encoding.
 */
package com.fensalor.mq.message;

import java.io.Serializable;

public interface WireMessageFactory {
	WireMessage createWireMessage(int messageType);

	WireMessage createByteWireMessage(byte[] bytes) throws Exception;

	WireMessage createTextWireMessage(String text) throws Exception;

	WireMessage createObjectWireMessage(Serializable obj) throws Exception;

	byte[] parseContentAsBytes(WireMessage wireMsg, String encoder) throws Exception;

	String parseContentAsString(WireMessage wireMsg, String encoder) throws Exception;
}
