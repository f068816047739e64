/*
 * Converts between JMSException and MessageQueueException. Converting a throwable to a
 * JMSException rebuilds a fresh copy when the throwable itself, or its direct cause, is a
 * JMSException. The copy keeps the exception's subclass when that class has a public (String,
 * String) constructor. The original throwable is then attached as the cause.
 */
package com.fensalor.jms.util;

import com.fensalor.mq.queue.MessageQueueException;

import java.lang.reflect.Constructor;

import javax.jms.JMSException;

/** 
 * 构造MessageQueueException和JMSException工具类
 */
public final class JMSExceptionConverter
{
	/**
	 * 将JMSException转化为MessageQueueException
	 */
	public static MessageQueueException convert(JMSException e)
	{
		// Error code and linked exception are folded into the message text, for example
		// "[errorCode=E1, linkedException=null] ".
		String info = "[errorCode=" + e.getErrorCode() + ", linkedException=" + e.getLinkedException() + "] ";
		return new MessageQueueException("caused by a jms exception" + info + ": " + e.getMessage(), e);
	}
	
	/**
	 * 将Throwable转化为 JMSException
	 */
	public static JMSException convert(Throwable e)
	{
		JMSException jmse;
		
		if (e instanceof JMSException) {
			// A fresh instance is needed because initCause below may be called only once, and the
			// existing exception may already have a cause.
			jmse = convertJMSException((JMSException)e);
		}
		else if (e.getCause() != null && e.getCause() instanceof JMSException) {
			// Only the direct cause is examined; a JMSException nested deeper is treated like any
			// other throwable.
			jmse = convertJMSException((JMSException)e.getCause());
		}
		else {
			// The message is kept and the throwable's class name becomes the error code; for
			// example, an IOException gives the error code "java.io.IOException".
			jmse = new JMSException(e.getMessage(), e.getClass().getName());
		}
		
		// Keep the original throwable as cause
		jmse.initCause(e);
		return jmse;
	}
	
	/**
	 * 重新创建JMSException对象
	 */
	private static JMSException convertJMSException(JMSException e)
	{
		Class<?> clazz 				= e.getClass();
		String message 			    = e.getMessage();
		String errorCode 			= e.getErrorCode();
		JMSException exception = null;
		
		if (clazz == JMSException.class) {
			// General JMSException : create a new exception
			exception = new JMSException(message, errorCode);
		}
		else {
			try {
				// Special JMSException : preserve its type
				Constructor<?> ctor = clazz.getConstructor(new Class[] { String.class, String.class });
				// If the subclass has no public (String, String) constructor, or construction
				// fails, the fallback keeps the message and error code but loses the subclass
				// type.
				exception = (JMSException)ctor.newInstance(new Object[] { message, errorCode });
			} catch (Exception ex) {
				// Fall back
				exception = new JMSException(message, errorCode);
			}
		}
		return exception;
	}
	
	/**
	 * 创建一个JMSException
	 */
	public static JMSException createJMSExecption(String message, Throwable cause)
	{
		// The cause is attached with initCause because this constructor takes none.
		JMSException e = new JMSException(message);
		e.initCause(cause);
		return e;
	}

	public static void main(String[] args)
	{
		Exception e = new Exception("root");
		try {
			throw e; 
		}
		catch (Exception e2) {
			RuntimeException e3 = new RuntimeException("second", e2);
			try {
				throw e3;
			}
			catch(RuntimeException e4) {
				e4.printStackTrace();
				System.err.println("convert!!");

				MessageQueueException e5 = new MessageQueueException("third", e2);
				try {
					throw e5;
				}
				catch(MessageQueueException e6) {
					System.err.println("third!!");
					e6.printStackTrace();
					System.err.println("convert!!");
					JMSExceptionConverter.convert(e6).printStackTrace();
				}
			}
		}
	}

}
