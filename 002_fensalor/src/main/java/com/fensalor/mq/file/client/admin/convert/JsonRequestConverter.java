/*
 * Maps the integer request-type codes carried in JSON messages to the request classes used to read
 * them.
 */
package com.fensalor.mq.file.client.admin.convert;

import com.fensalor.mq.file.client.protocol.request.EndReceiveFile;
import com.fensalor.mq.file.client.protocol.request.GetFileTransportInfos;
import com.fensalor.mq.file.client.protocol.request.PrepareReceiveFile;
import com.fensalor.mq.file.client.protocol.request.PrepareSendFile;
import com.fensalor.mq.file.client.protocol.request.RemoveAllStoreFiles;
import com.fensalor.mq.file.client.protocol.request.RemoveStoreFile;

import java.lang.reflect.Type;

public final class JsonRequestConverter {
	/**
	 * JSON消息类型属性名。
	 */
	public static final String JSON_REQUEST_TYPE = "Json_Requset_Type";

	/**
	 * Codes are grouped by range: 1 for sending, 17 and 18 for receiving, 33 to 35 for store
	 * management. A new code must not reuse a value already taken.
	 */
	public static final int PREPARE_SEND_FILE = 1;

	public static final int PREPARE_RECEIVE_FILE = 17;
	public static final int END_RECEIVE_FILE = 18;
	public static final int GET_FILE_TRANSPORTINFOS = 33;
	public static final int REMOVE_STOREFILE = 34;
	public static final int REMOVE_ALL_STOREFILES = 35;

	private JsonRequestConverter() {
	}

	/**
	 * Unknown codes such as 2 or 19 return null, so callers must check the result before using it.
	 */
	public static Type forType(int keyValue) {
		switch (keyValue) {
		case PREPARE_SEND_FILE:
			return PrepareSendFile.class;
		case PREPARE_RECEIVE_FILE:
			return PrepareReceiveFile.class;
			
		case GET_FILE_TRANSPORTINFOS:
			return GetFileTransportInfos.class;
			
		case END_RECEIVE_FILE:
			return EndReceiveFile.class;
			
		case REMOVE_STOREFILE:
			return RemoveStoreFile.class;
			
		case REMOVE_ALL_STOREFILES:
			return RemoveAllStoreFiles.class;
			
		default:
			return null;
		}
	}

}
