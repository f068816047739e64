/*
 * Gathers static helpers for building and inspecting WireMessages. Message creation is delegated
 * to a WireMessageFactory that is loaded by reflection from a fixed class name when this class
 * initializes. Report requests are packed into one int as four 3-bit groups (exc, exp, coa, cod):
 * the getters mask out one group and the setters replace one. createReportMessage builds a reply
 * addressed to the original's JMSReplyTo, and wireMessage2ReportBody gives it an empty,
 * headers-and-properties, or full-content body depending on the bit. reportBody2WireMessage reads
 * a headers-and-properties body back. The remaining helpers copy messages with fresh ids, set
 * persistence, priority and expiration, and checksum the serialized content.
 */
package com.fensalor.mq.message;

import com.fensalor.mq.util.CheckSumUtils;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.DestinationUtils;
import com.fensalor.util.Uuid;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * WireMessage 的工具类. <br>
 * <br>
 * 
 * 
 */
public class WireMessageUtils {

	private static final int REPORT_MSG_TYPE = 7; 
	
	/** report exception type */
	private static final int RP_CLEAR = 0x00;
	/**
	 * Each group has a plain, a HEAD and a FULL bit; for exc these are 0x01, 0x02 and 0x04, giving
	 * the mask 0x07.
	 */
	private static final int RP_EXC = 0x01;
	private static final int RP_EXC_HEAD = 0x02;
	private static final int RP_EXC_FULL = 0x04;
	private static final int RP_EXC_MASK = RP_EXC | RP_EXC_HEAD
			| RP_EXC_FULL;
	
	/**
	 * Every bit except the group's bits, e.g. 0xFFFFFFF8 for exc, so ANDing with it zeroes only
	 * that group.
	 */
	private static final int RP_EXC_CLEAR_MASK = 0xFFFFFFFF ^ RP_EXC_MASK;
	
	/** report expiration type */
	private static final int RP_EXP = 0x08;
	private static final int RP_EXP_HEAD = 0x10;
	private static final int RP_EXP_FULL = 0x20;
	private static final int RP_EXP_MASK = RP_EXP | RP_EXP_HEAD
			| RP_EXP_FULL;
	
	private static final int RP_EXP_CLEAR_MASK = 0xFFFFFFFF ^ RP_EXP_MASK;
	
	/** report confirm of arrival type */
	private static final int RP_COA = 0x40;
	private static final int RP_COA_HEAD = 0x80;
	private static final int RP_COA_FULL = 0x100;
	private static final int RP_COA_MASK = RP_COA | RP_COA_HEAD
			| RP_COA_FULL;
	
	private static final int RP_COA_CLEAR_MASK = 0xFFFFFFFF ^ RP_COA_MASK;
	
	/** report confirm of delivery type */
	private static final int RP_COD = 0x200;
	private static final int RP_COD_HEAD = 0x400;
	private static final int RP_COD_FULL = 0x800;
	private static final int RP_COD_MASK = RP_COD | RP_COD_HEAD
			| RP_COD_FULL;
	
	private static final int RP_COD_CLEAR_MASK = 0xFFFFFFFF ^ RP_COD_MASK;
	
	/**
	 * The legal values for a group are RP_CLEAR or exactly one of its three bits, filled in the
	 * static block below; combined values such as 0x03 are rejected by the setter.
	 */
	private static final Set<Integer> ANY_RP_EXC = new HashSet<Integer>();
	
	/**
	 * For example, a report of 0x0A gives 0x0A & 0x07 = 0x02 (RP_EXC_HEAD), while getReportExp on
	 * the same report gives 0x08.
	 */
	public static int getReportExc(int report) {
		return report & RP_EXC_MASK;
	}
	
	private static final Set<Integer> ANY_RP_EXP = new HashSet<Integer>();
	
	public static int getReportExp(int report) {
		return report & RP_EXP_MASK;
	}
	
	private static final Set<Integer> ANY_RP_COA = new HashSet<Integer>();
	
	public static int getReportCoa(int report) {
		return report & RP_COA_MASK;
	}
	
	private static final Set<Integer> ANY_RP_COD = new HashSet<Integer>();
	
	public static int getReportCod(int report) {
		return report & RP_COD_MASK;
	}
	
	/**
	 *
	 * Replaces the exc bits of the report with the given bits.
	 *
	 */
	public static int setReportExc(int report, int excBit) {
		// For example, setReportExc(0x0B, 0x04) clears the group to get 0x08, then ORs in the new
		// bit to get 0x0C. Passing RP_CLEAR just clears the group.
		if(!ANY_RP_EXC.contains(excBit)) throw new IllegalArgumentException("Not exc bit:" + excBit);
		report = report & RP_EXC_CLEAR_MASK;
		return report | excBit; 
	}
	
	 
	public static int setReportExp(int report, int expBit) {
		if(!ANY_RP_EXP.contains(expBit)) throw new IllegalArgumentException("Not exp bit:" + expBit);
		report = report & RP_EXP_CLEAR_MASK;
		return report | expBit; 
	}
	 

	public static int setReportCod(int report, int codBit) {
		if(!ANY_RP_COD.contains(codBit)) throw new IllegalArgumentException("Not cod bit:" + codBit);
		report = report & RP_COD_CLEAR_MASK;
		return report | codBit; 
	}
	 

	public static int setReportCoa(int report, int coaBit) {
		if(!ANY_RP_COA.contains(coaBit)) throw new IllegalArgumentException("Not coa bit:" + coaBit);
		report = report & RP_COA_CLEAR_MASK;
		return report | coaBit; 
	}
	 
	
	static {
		ANY_RP_COA.add(RP_CLEAR);
		ANY_RP_COA.add(RP_COA);
		ANY_RP_COA.add(RP_COA_FULL);
		ANY_RP_COA.add(RP_COA_HEAD);

		ANY_RP_COD.add(RP_CLEAR);
		ANY_RP_COD.add(RP_COD);
		ANY_RP_COD.add(RP_COD_FULL);
		ANY_RP_COD.add(RP_COD_HEAD);
		
		ANY_RP_EXC.add(RP_CLEAR);
		ANY_RP_EXC.add(RP_EXC);
		ANY_RP_EXC.add(RP_EXC_FULL);
		ANY_RP_EXC.add(RP_EXC_HEAD);
		
		ANY_RP_EXP.add(RP_CLEAR);
		ANY_RP_EXP.add(RP_EXP);
		ANY_RP_EXP.add(RP_EXP_FULL);
		ANY_RP_EXP.add(RP_EXP_HEAD);
	}
	
	private static final String WIREMESSAGE_FACTORY = "com.fensalor.jms.util.JMSWireMessageFactory";
	
	private static WireMessageFactory wiremsg_factory;
	
	static {
		try {
			// If this fails, the RuntimeException makes class initialization fail with
			// ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
			wiremsg_factory = (WireMessageFactory) Class.forName(
					WIREMESSAGE_FACTORY).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates a byte message with an empty body.
	 */
	public static WireMessage createNullBodyMessage() throws Exception {
		return wiremsg_factory.createByteWireMessage(new byte[] {});
	}

	/**
	 * 根据 WireMessage 在系统属性里设置的 Report 请求创建新的 Report 消息. <br>
	 * 
	 * @param msg
	 *            要创建 Report 的原消息
	 * @param brokerId
	 *            在报告消息里设置的 BrokerId
	 * @param reportBit
	 *            报告消息的消息体类型
	 * 
	 * @return 消息体符合请求的 Report 消息
	 */
	public static WireMessage createReportMessage(WireMessage msg,
			String brokerId, int reportBit) throws Exception {

		// A bit of 0 means no report is wanted; a message without a JMSReplyTo also yields null.
		if (reportBit == 0)
			return null;

		String replyTo = (String) msg.getSystemProperty("JMSReplyTo");
		if (replyTo == null)
			return null;
		
		String dest = DestinationUtils.getName(replyTo);
		String localDest = DestinationUtils.getLocalName(dest);
		String destRouter = DestinationUtils.getRouterName(dest);
		
		// When the reply-to name yields no router part, the report is routed to brokerId.
		if (destRouter == null)
			destRouter = brokerId;

		// reportBit is passed straight to the body builder, so it must be one single report bit; a
		// combined value throws there.
		byte[] body = wireMessage2ReportBody(msg, reportBit);
		WireMessage report = wiremsg_factory.createByteWireMessage(body);

		// A fresh uid and timestamp make the report a new message rather than sharing the
		// original's identity.
		report.setUid(Uuid.create());
		report.setTimestamp(System.currentTimeMillis());
		
		report.setDestination(localDest);
		report.setDestRouter(destRouter);
		
		report.setSystemProperty("MQ_FENSALOR_FB_Router", brokerId);
		
		// Copying the correlation id, when present, lets the requester match the report to its
		// request.
		String corId = (String) msg.getSystemProperty("JMSCorrelationID");
		if (corId != null) {
			report.setSystemProperty("JMSCorrelationID", corId);
		}

		return report;
	}

	/**
	 * 将 Report 请求的消息体转化为 byte[]. <br>
	 */
	public static byte[] wireMessage2ReportBody(WireMessage msg, int type)
			throws Exception {
		byte[] body = null;
		switch (type) {
		case RP_EXC_HEAD:
		case RP_EXP_HEAD:
		case RP_COA_HEAD:
		case RP_COD_HEAD: {
			DataByteArrayOutputStream baos = new DataByteArrayOutputStream();
			// Headers are written and then properties, the same order that reportBody2WireMessage
			// reads them back.
			msg.writeHeaders(baos, 0);
			msg.writeProperties(baos);
			body = baos.toByteArray();
			break;
		}

		case RP_EXC_FULL:
		case RP_EXP_FULL:
		case RP_COA_FULL:
		case RP_COD_FULL: {
			DataByteArrayOutputStream baos = new DataByteArrayOutputStream(
					msg.getMessageSize());
			msg.writeContent(baos);
			body = baos.toByteArray();
			break;
		}
		case RP_EXC:
		case RP_EXP:
		case RP_COA:
		case RP_COD:
			// A plain report bit carries no body; the report message itself is the notification.
			body = new byte[] {};
			break;
		default:
			// Combined or unknown values such as 0x03 land here.
			throw new RuntimeException("Unsupported report bit:" + type);
		}
		return body;
	}

	/**
	 * 封装必要的信息到 WireMessage. <br>
	 * 
	 * @return WireMessage
	 */
	public static WireMessage reportBody2WireMessage(byte[] body)
			throws Exception {
		// Empty bodies, as produced for the plain report bits, give null rather than a message.
		if (body == null || body.length == 0)
			return null;

		WireMessage msg = new WireMessage();
		DataByteArrayInputStream bais = new DataByteArrayInputStream(body);
		// readHeaders returns a data length; when it is nonzero, that many bytes following the
		// properties become the message data.
		int dataLength = msg.readHeaders(bais);
		msg.readProperties(bais);
		if (dataLength != 0) {
			body = new byte[dataLength];
			bais.read(body);
			msg.setMessageData(body);
		}
		return msg;
	}

	/**
	 * 复制 WireMessage 的消息头，消息体和属性，同时在复制的 WireMessage 里设置新的
	 * <code>MessageId</code> 等信息.<br>
	 * 
	 * 
	 * @return 复制的 WireMesage
	 */
	public static WireMessage createWireMessage(WireMessage msg) {
		// The copy gets a new uid, a new timestamp and its own MessageHandle bound to the copy, so
		// it is distinct from the source message.
		WireMessage newMsg = msg.clone();

		// 消息的唯一ID
		newMsg.setUid(Uuid.create());

		// 消息的时间戳
		newMsg.setTimestamp(System.currentTimeMillis());
		newMsg.setMessageHandle(new MessageHandle(newMsg));
		return newMsg;
	}

	/**
	 * 根据 byte[]数据形成 WireMessage.
	 * 
	 * @param data
	 *            byte[] 消息体
	 * @param persistent
	 *            消息是否持久化
	 * @param priority
	 *            消息的发送优先级
	 * @param timeToLive
	 *            消息的生存时间,单位为毫秒
	 * 
	 * @return WireMessage 向 MQ 发送的消息
	 */
	public static WireMessage createWireMessage(byte[] data,
			boolean persistent, int priority, long timeToLive) throws Exception {
		WireMessage msg = wiremsg_factory.createByteWireMessage(data);
		return initWireMessage(msg, persistent, priority, timeToLive);
	}

	/**
	 * 根据 String 类型的文本数据形成 WireMessage. <br>
	 * 
	 * @param text
	 *            String 消息体
	 * @param persistent
	 *            消息是否持久化
	 * @param priority
	 *            消息的发送优先级
	 * @param timeToLive
	 *            消息的生存时间,单位为毫秒
	 */
	public static WireMessage createWireMessage(String text,
			boolean persistent, int priority, long timeToLive) throws Exception {
		WireMessage msg = wiremsg_factory.createTextWireMessage(text);
		return initWireMessage(msg, persistent, priority, timeToLive);
	}

	/**
	 * 根据 Serializable 形成 WireMessage. <br>
	 */
	public static WireMessage createWireMessage(Serializable obj,
			boolean persistent, int priority, long timeToLive) throws Exception {
		WireMessage msg = wiremsg_factory.createObjectWireMessage(obj);
		return initWireMessage(msg, persistent, priority, timeToLive);
	}

	private static WireMessage initWireMessage(WireMessage msg,
			boolean persistent, int priority, long timeToLive) {
		msg.setPersistable(persistent);
		long timestamp = System.currentTimeMillis();
		long expiration = 0;
		// A timeToLive of 0 or less leaves the expiration at 0; for example, a timestamp of 1000
		// with a timeToLive of 500 gives 1500.
		if (timeToLive > 0) {
			expiration = timestamp + timeToLive;
		}
		msg.setExpiration(expiration);
		msg.setPriority(priority);
		return msg;
	}

	/**
	 * 根据 WireMessage 生成 MessageId.
	 * 
	 * @return MessageId for sending to user
	 */
	public static String getMessageId(WireMessage msg) {
		// A uid whose text is abc gives "ID:abc".
		return "ID:" + msg.getUid().toString();
	}

	/**
	 * Return the content of the message as an array of bytes.
	 * 
	 * @return content of the message.
	 */
	public static byte[] parseContentAsBytes(WireMessage msg, String charset)
			throws Exception {
		return wiremsg_factory.parseContentAsBytes(msg, charset);
	}

	/**
	 * Return the content of the message as a String.
	 * 
	 * @return content of the message
	 */
	public static String parseContentAsString(WireMessage msg, String charset)
			throws Exception {
		return wiremsg_factory.parseContentAsString(msg, charset);
	}

	/**
	 * 生成校验和.
	 * 
	 * @param msg
	 *            WireMessage：消息内容。
	 * @param algorithm
	 *            String：校验和算法。
	 */
	public static String checkSum(WireMessage msg, String algorithm)
			throws Exception {
		DataByteArrayOutputStream bytesOut = new DataByteArrayOutputStream(
				msg.getMessageSize());
		msg.writeContent(bytesOut);
		// Only the first size() bytes of the buffer are passed, so spare capacity beyond the
		// written content does not affect the checksum.
		return CheckSumUtils.checkSum(algorithm, bytesOut.getBuffer(), 0,
				bytesOut.size());
	}

}
