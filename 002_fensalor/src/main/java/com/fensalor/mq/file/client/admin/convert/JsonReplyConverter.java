/*
 * Holds the message property name under which JSON replies carry their type.
 */
package com.fensalor.mq.file.client.admin.convert;

public class JsonReplyConverter {
	/**
	 * JSON消息类型属性名。
	 */
	public static final String JSON_REPLY_TYPE = "Json_Reply_Type";
}
