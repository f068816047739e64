/*
 * Static helpers around wire messages: packing report options into an int, building report
 * messages that carry none, part or all of an original message, and creating messages with
 * persistence, priority and expiry set. Message bodies are created and decoded through a
 * WireMessageFactory loaded by class name when this class initializes; if that load fails, class
 * initialization fails and none of the helpers can be used. Report bodies are produced with
 * WireMessage's package-level header and property writers and decoded by the matching readers.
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

public class WireMessageUtils {

	private static final int REPORT_MSG_TYPE = 7;

	/**
	 * Report options form four groups of three bits, EXC, EXP, COA and COD; in each group the low
	 * bit asks for a plain report, the middle bit for headers and properties, the high bit for the
	 * full message. Each MASK selects one group and each CLEAR_MASK removes it.
	 */
	private static final int RP_CLEAR = 0x00;
	private static final int RP_EXC = 0x01;
	private static final int RP_EXC_HEAD = 0x02;
	private static final int RP_EXC_FULL = 0x04;
	private static final int RP_EXC_MASK = RP_EXC | RP_EXC_HEAD | RP_EXC_FULL;
	private static final int RP_EXC_CLEAR_MASK = ~RP_EXC_MASK;

	private static final int RP_EXP = 0x08;
	private static final int RP_EXP_HEAD = 0x10;
	private static final int RP_EXP_FULL = 0x20;
	private static final int RP_EXP_MASK = RP_EXP | RP_EXP_HEAD | RP_EXP_FULL;
	private static final int RP_EXP_CLEAR_MASK = ~RP_EXP_MASK;

	private static final int RP_COA = 0x40;
	private static final int RP_COA_HEAD = 0x80;
	private static final int RP_COA_FULL = 0x100;
	private static final int RP_COA_MASK = RP_COA | RP_COA_HEAD | RP_COA_FULL;
	private static final int RP_COA_CLEAR_MASK = ~RP_COA_MASK;

	private static final int RP_COD = 0x200;
	private static final int RP_COD_HEAD = 0x400;
	private static final int RP_COD_FULL = 0x800;
	private static final int RP_COD_MASK = RP_COD | RP_COD_HEAD | RP_COD_FULL;
	private static final int RP_COD_CLEAR_MASK = ~RP_COD_MASK;

	/*
	 * Valid values of each report group
	 */
	private static final Set<Integer> ANY_RP_EXC = new HashSet<Integer>();
	private static final Set<Integer> ANY_RP_EXP = new HashSet<Integer>();
	private static final Set<Integer> ANY_RP_COA = new HashSet<Integer>();
	private static final Set<Integer> ANY_RP_COD = new HashSet<Integer>();

	static {
		// Each group's set holds zero and its three single bits, so a mix such as HEAD plus FULL
		// is not a member and the setters reject it.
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

	/**
	 * Getters keep only the bits of one group; for example getReportCoa(0x101) gives 0x100.
	 */
	public static int getReportExc(int reportFlags) {
		return reportFlags & RP_EXC_MASK;
	}

	public static int getReportExp(int reportFlags) {
		return reportFlags & RP_EXP_MASK;
	}

	public static int getReportCoa(int reportFlags) {
		return reportFlags & RP_COA_MASK;
	}

	public static int getReportCod(int reportFlags) {
		return reportFlags & RP_COD_MASK;
	}

	/**
	 * Setters replace one group and leave the others: setReportExc(0x41, 0x04) clears the group to
	 * get 0x40, then ORs in 0x04 for 0x44. A value outside the group's set throws
	 * IllegalArgumentException.
	 */
	public static int setReportExc(int reportFlags, final int excFlag) {
		if (ANY_RP_EXC.contains(excFlag)) {
			return (reportFlags & RP_EXC_CLEAR_MASK) | excFlag;
		} else {
			throw new IllegalArgumentException("Not exc bit:" + excFlag);
		}
	}

	public static int setReportExp(int reportFlags, final int expFlag) {
		if (ANY_RP_EXP.contains(expFlag)) {
			return (reportFlags & RP_EXP_CLEAR_MASK) | expFlag;
		} else {
			throw new IllegalArgumentException("Not exp bit:" + expFlag);
		}
	}

	public static int setReportCod(int reportFlags, final int codFlag) {
		if (ANY_RP_COD.contains(codFlag)) {
			return (reportFlags & RP_COD_CLEAR_MASK) | codFlag;
		} else {
			throw new IllegalArgumentException("Not cod bit:" + codFlag);
		}
	}

	public static int setReportCoa(int reportFlags, final int coaFlag) {
		if (ANY_RP_COA.contains(coaFlag)) {
			return (reportFlags & RP_COA_CLEAR_MASK) | coaFlag;
		} else {
			throw new IllegalArgumentException("Not coa bit:" + coaFlag);
		}
	}

	/**
	 * The body is an empty byte array built by the loaded factory.
	 */
	public static WireMessage createNullBodyMessage() throws Exception {
		return wiremsg_factory.createByteWireMessage(new byte[0]);
	}

	/**
	 * Builds a report message addressed to the original message's reply-to
	 * destination, or returns null if no report is requested or no reply-to is
	 * set.
	 */
	public static WireMessage createReportMessage(final WireMessage orig, String localQManager, final int reportFlag)
			throws Exception {
		if (reportFlag == RP_CLEAR) {
			return null;
		}
		final String replyTo = (String) orig.getSystemProperty("JMSReplyTo");
		if (replyTo == null) {
			return null;
		}
		// The reply-to is split into a queue name and a router; a reply-to without a router falls
		// back to the local router.
		final String receiver = DestinationUtils.getName(replyTo);
		final String destQ = DestinationUtils.getLocalName(receiver);
		String destQMgr = DestinationUtils.getRouterName(receiver);
		if (destQMgr == null) {
			destQMgr = localQManager;
		}
		// reportFlag must be exactly one option bit; any other value makes wireMessage2ReportBody
		// throw.
		byte[] reportBody = wireMessage2ReportBody(orig, reportFlag);
		WireMessage msg = wiremsg_factory.createByteWireMessage(reportBody);
		msg.setUid(Uuid.create());
		msg.setTimestamp(System.currentTimeMillis());
		msg.setDestination(destQ);
		msg.setDestRouter(destQMgr);
		// Records the sending router, copies the original's correlation id when present, and
		// stores the original's message id.
		msg.setSystemProperty("MQ_FENSALOR_FB_Router", localQManager);
		String correlationId = (String) orig.getSystemProperty("JMSCorrelationID");
		if (correlationId != null) {
			msg.setSystemProperty("JMSCorrelationID", correlationId);
		}
		msg.setSystemProperty("MQ_FENSALOR_FB_ID", getMessageId(orig));
		return msg;
	}

	/**
	 * Serializes the original message for a report: empty for plain reports,
	 * headers and properties for *_HEAD, the whole message for *_FULL.
	 */
	public static byte[] wireMessage2ReportBody(final WireMessage orig, final int reportId) throws Exception {
		byte[] reportBody = null;
		switch (reportId) {
		case RP_EXC:
		case RP_EXP:
		case RP_COA:
		case RP_COD:
			reportBody = new byte[0];
			break;
		case RP_COA_HEAD:
		case RP_COD_HEAD:
		case RP_EXC_HEAD:
		case RP_EXP_HEAD:
			final DataByteArrayOutputStream os = new DataByteArrayOutputStream();
			// Headers are written with a data length of 0, so decoding reads no body even though
			// the original has one.
			orig.writeHeaders(os, 0);
			orig.writeProperties(os);
			reportBody = os.toByteArray();
			break;
		case RP_COA_FULL:
		case RP_COD_FULL:
		case RP_EXC_FULL:
		case RP_EXP_FULL:
			// The buffer is sized by getMessageSize, which throws unless the original's body bytes
			// are already held.
			final DataByteArrayOutputStream os2 = new DataByteArrayOutputStream(orig.getMessageSize());
			orig.writeContent(os2);
			reportBody = os2.toByteArray();
			break;
		default:
			throw new RuntimeException("Unsupported report bit:" + reportId);
		}
		return reportBody;
	}

	/**
	 * Reverses wireMessage2ReportBody: an empty body gives null, a HEAD body gives a message with
	 * no data, and a FULL body gives headers, properties and data.
	 */
	public static WireMessage reportBody2WireMessage(byte[] reportBody) throws Exception {
		if (reportBody == null || reportBody.length == 0) {
			return null;
		}
		final WireMessage msg = new WireMessage();
		final DataByteArrayInputStream is = new DataByteArrayInputStream(reportBody);
		final int dataLength = msg.readHeaders(is);
		msg.readProperties(is);
		if (dataLength != 0) {
			final byte[] data = new byte[dataLength];
			is.read(data);
			msg.setMessageData(data);
		}
		return msg;
	}

	/**
	 * The copy gets a new uid, the current timestamp and its own handle; all other fields are
	 * shared with the original through clone.
	 */
	public static WireMessage createWireMessage(WireMessage old) {
		final WireMessage msg = old.clone();
		msg.setUid(Uuid.create());
		msg.setTimestamp(System.currentTimeMillis());
		msg.setMessageHandle(new MessageHandle(msg));
		return msg;
	}

	public static WireMessage createWireMessage(final byte[] isBody, final boolean persistent, final int priority,
			final long timeToLive) throws Exception {
		final WireMessage jmsMsg = wiremsg_factory.createByteWireMessage(isBody);
		return initWireMessage(jmsMsg, persistent, priority, timeToLive);
	}

	public static WireMessage createWireMessage(String isBody, final boolean persistent, final int priority,
			final long timeToLive) throws Exception {
		final WireMessage jmsMsg = wiremsg_factory.createTextWireMessage(isBody);
		return initWireMessage(jmsMsg, persistent, priority, timeToLive);
	}

	public static WireMessage createWireMessage(Serializable isBody, final boolean persistent, final int priority,
			final long timeToLive) throws Exception {
		final WireMessage jmsMsg = wiremsg_factory.createObjectWireMessage(isBody);
		return initWireMessage(jmsMsg, persistent, priority, timeToLive);
	}

	/**
	 * Expiration is stored as an absolute time: a timeToLive of 5,000 at a current time of
	 * 1,000,000 ms stores 1,005,000, and zero or a negative value stores 0.
	 */
	private static WireMessage initWireMessage(WireMessage msg, final boolean persistent, final int priority,
			final long timeToLive) {
		msg.setPersistable(persistent);
		final long current = System.currentTimeMillis();
		msg.setExpiration(timeToLive > 0 ? timeToLive + current : 0);
		msg.setPriority(priority);
		return msg;
	}

	/**
	 * Builds the id recorded in report messages; the message's uid must be set.
	 */
	public static String getMessageId(final WireMessage msg) {
		return "ID:" + msg.getUid().toString();
	}

	public static byte[] parseContentAsBytes(WireMessage msg, String encodeName) throws Exception {
		return wiremsg_factory.parseContentAsBytes(msg, encodeName);
	}

	public static String parseContentAsString(WireMessage msg, String encodeName) throws Exception {
		return wiremsg_factory.parseContentAsString(msg, encodeName);
	}

	/**
	 * Checksums only the bytes written, from 0 to size, because the backing buffer may be larger;
	 * it needs body bytes because getMessageSize sizes the buffer.
	 */
	public static String checkSum(WireMessage msg, String encoding) throws Exception {
		final DataByteArrayOutputStream os = new DataByteArrayOutputStream(msg.getMessageSize());
		msg.writeContent(os);
		return CheckSumUtils.checkSum(encoding, os.getBuffer(), 0, os.size());
	}

	private static final String WIREMESSAGE_FACTORY = "com.fensalor.jms.util.JMSWireMessageFactory";

	/**
	 * Set once by the static block below and used by the body-creating and parsing helpers.
	 */
	private static WireMessageFactory wiremsg_factory;
	static {
		// The factory is created reflectively with its no-argument constructor; any failure is
		// rethrown as a RuntimeException during class initialization.
		try {
			@SuppressWarnings("unchecked")
			Class<WireMessageFactory> clazz = (Class<WireMessageFactory>) Class.forName(WIREMESSAGE_FACTORY);
			wiremsg_factory = clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
