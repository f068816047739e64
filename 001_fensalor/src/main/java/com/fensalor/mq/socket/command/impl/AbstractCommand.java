package com.fensalor.mq.socket.command.impl;

import com.fensalor.mq.socket.command.Command;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

/**
 *
 * base of the commands: writes the reply flag and the error, if any, ahead of the command's own
 * fields. The error travels as its text and is read back as an Exception carrying that text.
 *
 */
public abstract class AbstractCommand implements Command {
	protected boolean reply;
	protected Throwable error;

	public void write(DataByteArrayOutputStream out) throws Exception {
		// The order is the wire format: reply flag, error flag, then error text; read follows it,
		// and subclasses add their fields after.
		out.writeBoolean(reply);
		out.writeBoolean(error != null);
		if (error != null) {
			// Only toString() travels, so the exception type and stack trace are lost.
			out.writeUTF(error.toString());
		}
	}

	public void read(DataByteArrayInputStream in) throws Exception {
		reply = in.readBoolean();
		// The text is read only when the flag says an error was written.
		error = in.readBoolean() ? new Exception(in.readUTF()) : null;
	}

	public boolean isReply() {
		return reply;
	}

	public void setReply(boolean rb) {
		this.reply = rb;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

}
