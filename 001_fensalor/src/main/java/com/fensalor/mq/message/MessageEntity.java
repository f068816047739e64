package com.fensalor.mq.message;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * 消息实体
 * 
 *
 */
public abstract interface MessageEntity extends Serializable
{

	/**
	 * 非空消息实体序列化
	 * 
	 * @param dos 字节输出流
	 */
	public abstract void writeContent(DataByteArrayOutputStream dos)
		throws IOException;

	/**
	 * 非空消息实体逆序列化
	 * 
	 * @param dis 字节输入流
	 */
	public abstract void readContent(DataByteArrayInputStream dis)
		throws IOException;
	
	/**
	 * 空消息实体序列化
	 * 
	 * @param dos 字节输出流
	 */
	public abstract void writeNullContent(DataByteArrayOutputStream dos)
		throws IOException;

	/**
	 * 空消息实体逆序列化
	 */
	public abstract void readNullContent();
	
	/**
	 * 返回消息实体类型标识
	 * 
	 * @return 类型标识字符
	 */
	public abstract int getType();
}
