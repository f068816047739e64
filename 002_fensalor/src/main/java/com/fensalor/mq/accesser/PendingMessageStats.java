/*
 * An immutable, serializable pair of a message id and a free-text remark. InternalAMQAccesser
 * creates one for each unacknowledged message, and toString renders it as msgId=...,remark=....
 */
package com.fensalor.mq.accesser;

import java.io.Serializable;

public final class PendingMessageStats implements Serializable {
	private static final long serialVersionUID = -6203284204261020364L;

	private final String msgId;

	private final String remark;

	public PendingMessageStats(String msgId, String remark) {
		this.msgId = msgId;
		this.remark = remark;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getRemark() {
		return remark;
	}

	public String toString() {
		return String.format("msgId=%s,remark=%s", this.msgId, this.remark);
	}
}
