/*
 * Declares a pluggable transform of JMS message byte content, identified by an integer symbol,
 * with separate checks for whether encoding or decoding applies.
 */
package com.fensalor.mq.message;

import javax.jms.Message;

public interface MessageCoding
{
	/**
	 * 标识该MessageCoding类
	 * 
	 * @return
	 */
	public int getSymbol();
	
	public boolean needEncode(Message msg);
	public byte[] encode(Message msg, byte[] content);
	
	public boolean needDecode(Message msg);
	public byte[] decode(Message msg, byte[] content);
}
