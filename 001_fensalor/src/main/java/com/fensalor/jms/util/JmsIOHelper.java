/*
 * Encodes a JMS destination to a byte stream as a one-byte type code followed by a UTF name, and
 * decodes it back into the matching destination object. A null destination is written as just the
 * null code. It also builds a JNDI InitialContext from a URL and factory class name, and closes
 * JMS resources while ignoring errors.
 */
package com.fensalor.jms.util;

import com.fensalor.jms.destination.ExtDestination;
import com.fensalor.jms.destination.ExtDestinationImpl;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TemporaryQueueImpl;
import com.fensalor.jms.destination.TemporaryTopicImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.mq.transport.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** 
 * JMS连接有关IO引用的工具类
 */
public class JmsIOHelper
{
	/**
	 * These type codes go on the stream as one byte. readDestination and writeDestination must
	 * agree on them, so changing a value breaks streams written with the old one.
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_QUEUE = 1;
	public static final int TYPE_TOPIC = 2;
	public static final int TYPE_TEMPORARY_QUEUE = 3;
	public static final int TYPE_TEMPORARY_TOPIC = 4;
	public static final int TYPE_EXT_DESTINATION = 5;

	/**
	 * 从流中读取Destination的类型和名称, 并创建对应的Destination
	 */
	public static final Destination readDestination(InputStream in) throws IOException
	{
		Destination r;
		// The type byte comes first. For TYPE_NULL no name follows, so nothing more is read.
		final int type = IOHelper.read8bit(in);
		switch (type) {
		case TYPE_NULL:
			r = null;
			break;
		case TYPE_QUEUE:
			r = new QueueImpl(IOHelper.readUTF(in));
			break;
		case TYPE_TOPIC:
			r = new TopicImpl(IOHelper.readUTF(in));
			break;
		case TYPE_TEMPORARY_QUEUE:
			r = new TemporaryQueueImpl(IOHelper.readUTF(in));
			break;
		case TYPE_TEMPORARY_TOPIC:
			r = new TemporaryTopicImpl(IOHelper.readUTF(in));
			break;
		case TYPE_EXT_DESTINATION:
			r = ExtDestinationImpl.createDestination(IOHelper.readUTF(in));
			break;
		default:
			// An unknown code, such as a byte of 7, ends reading with an IOException.
			throw new IOException("Invalid destination type: " + type);
		}
		return r;
	}

	/** 将Destination的类型和name写到输出流
	 */
	public static final void writeDestination(OutputStream out, Destination dest) throws IOException
	{
		if (dest == null) {
			IOHelper.write8bit(out, TYPE_NULL);
			return;
		}

		int id;
		String name;
		try {
			// Temporary queues and topics are also Queue and Topic, so they are excluded here.
			// Otherwise a TemporaryQueue would be written as code 1 and read back as a plain
			// QueueImpl.
			if (dest instanceof Queue && !(dest instanceof TemporaryQueue)) {
				id = TYPE_QUEUE;
				name = ((Queue)dest).getQueueName();
			} else if (dest instanceof Topic && !(dest instanceof TemporaryTopic)) {
				id = TYPE_TOPIC;
				name = ((Topic)dest).getTopicName();
			} else if (dest instanceof TemporaryQueue) {
				id = TYPE_TEMPORARY_QUEUE;
				name = ((TemporaryQueue)dest).getQueueName();
			} else if (dest instanceof TemporaryTopic) {
				id = TYPE_TEMPORARY_TOPIC;
				name = ((TemporaryTopic)dest).getTopicName();
			} else if (dest instanceof ExtDestination) {
				// The ExtDestination check comes after the queue and topic checks, so a
				// destination that is both is written as a queue or topic.
				id = TYPE_EXT_DESTINATION;
				name = ((ExtDestination)dest).getExtName();
			} else {
				// This throws IllegalArgumentException rather than IOException, before anything is
				// written, so the stream is left untouched.
				throw new IllegalArgumentException("Invalid destination type: " + dest.getClass().getName());  
			}
		} catch (JMSException e) {
			// A JMSException from reading the name is wrapped so callers only handle IOException,
			// and initCause keeps the original cause.
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}

		// The type byte is written only after the name was obtained, so a failure leaves no
		// partial record on the stream.
		IOHelper.write8bit(out, id);
		IOHelper.writeUTF(out, name);
	}

	/**
	 * 通过url和InitialContext工厂类名 得到一个InitialContext
	 */
	public static InitialContext getInitContext(String url, String initialContextFactory) throws NamingException {
		//设置要使用的Naming服务的类名
		Hashtable<String, String> env = new Hashtable<String, String>(); 
		env.put(Context.INITIAL_CONTEXT_FACTORY,initialContextFactory); 
		//设置Naming服务的地址和端口号 例如：t3://203.0.113.10:5888
		env.put(Context.PROVIDER_URL,url); 
		// The principal and credentials come from system properties and fall back to "admin" when
		// the properties are unset.
		env.put(Context.SECURITY_PRINCIPAL, System.getProperty("fensalor.naming.user", "admin")); 
		env.put(Context.SECURITY_CREDENTIALS, System.getProperty("fensalor.naming.password", "admin"));
		final InitialContext ic = new InitialContext(env);
		return ic;
	}

	/**
	 * 关闭jms的资源对象
	 * 资源类型:Connection Session MessageProducer MessageConsumer
	 */
	public static void closeJMSResource(Object ob){
		// Anything else, including null, is ignored. Close errors are swallowed so this can be
		// called during cleanup. An object matching several types is closed only through the first
		// matching branch.
		if (ob instanceof Connection) {
			final Connection conn = (Connection) ob;
			try {
				conn.close();
			} catch (final Exception e) {}
		} else if (ob instanceof Session) {
			final Session session = (Session) ob;
			try {
				session.close();
			} catch (final Exception e) {}
		} else if (ob instanceof MessageProducer) {
			final MessageProducer producer = (MessageProducer) ob;
			try {
				producer.close();
			} catch (final Exception e) {}
		} else if (ob instanceof MessageConsumer) {
			final MessageConsumer consumer = (MessageConsumer) ob;
			try {
				consumer.close();
			} catch (final Exception e) {}
		}
	}

}
