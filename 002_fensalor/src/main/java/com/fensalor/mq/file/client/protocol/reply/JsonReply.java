/*
 * Converts an in-process reply into a JSON-friendly pair of an integer type code and a string
 * payload. Boolean, exception and void replies become plain text or null. A serializable-object
 * reply is serialized with the Gson-backed mapper only when its result is one of two known
 * file-transport types. The type code tells a reader how to interpret replySource.
 */
package com.fensalor.mq.file.client.protocol.reply;

import com.fensalor.jms.client.transport.Reply;
import com.fensalor.jms.client.transport.reply.BooleanReply;
import com.fensalor.jms.client.transport.reply.ExceptionReply;
import com.fensalor.jms.client.transport.reply.SerializableObjectReply;
import com.fensalor.jms.client.transport.reply.VoidReply;
import com.fensalor.mq.file.client.FilePrepareSentInfo;
import com.fensalor.mq.file.client.FileTransportInfoList;
import com.fensalor.mq.util.json.JsonMapper;
import com.fensalor.mq.util.json.JsonMapperFactory;
import com.fensalor.mq.util.json.JsonMapperType;

public class JsonReply implements Reply {

	/**
	 * Codes 1 to 3 mark simple replies, and codes 0x21 and 0x22 mark JSON-serialized
	 * file-transport results.
	 */
	private static final int BOOLEAN_REPLY = 1;
	private static final int EXCEPTION_REPLY = 2;
	private static final int VOID_REPLY = 3;

	private static final int FILETRANSPORT_INFOS = 0x21;

	private static final int FILETRANSPORT_PERPARESENT_INFO = 0x22;

	private static final long serialVersionUID = 1L;

	private final int replyType;

	private final String replySource;

	public JsonReply(int replyType, String replySource) {
		this.replyType = replyType;
		this.replySource = replySource;
	}

	public int getReplyType() {
		return replyType;
	}

	public String getReplySource() {
		return replySource;
	}

	public static Reply javaReply2jsonReply(Reply reply) {

		JsonReply jsonReply = null;

		if (reply instanceof BooleanReply) {
			BooleanReply temp = (BooleanReply) reply;
			boolean result = temp.getResult();
			// For example, a true result becomes type 1 with source "true".
			jsonReply = new JsonReply(BOOLEAN_REPLY, String.valueOf(result));
		} else if (reply instanceof ExceptionReply) {
			ExceptionReply temp = (ExceptionReply) reply;
			// Only the cause's toString text is kept, so no stack trace is carried across.
			String causeText = temp.getCause().toString();
			jsonReply = new JsonReply(EXCEPTION_REPLY, causeText);
		} else if (reply instanceof VoidReply) {
			// A void reply carries no payload, so replySource is null.
			jsonReply = new JsonReply(VOID_REPLY, null);
		} else if (reply instanceof SerializableObjectReply) {
			SerializableObjectReply serializableObjectReply = (SerializableObjectReply) reply;
			Object result = serializableObjectReply.getResult();
			// A new mapper is created for each serializable-object reply.
			JsonMapper jsonMapper = JsonMapperFactory.createJsonMapper(JsonMapperType.Gson);
			if (result instanceof FileTransportInfoList) {
				String json = jsonMapper.toJson(result);
				jsonReply = new JsonReply(FILETRANSPORT_INFOS, json);
			} else if (result instanceof FilePrepareSentInfo) {
				String json = jsonMapper.toJson(result);
				jsonReply = new JsonReply(FILETRANSPORT_PERPARESENT_INFO, json);
			}
		}

		// Any other reply class, or a serializable-object result that matches neither listed type,
		// leaves jsonReply null, so callers must handle a null return.
		return jsonReply;
	}
}
