package com.fensalor.mq.socket.command;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

/**
 *
 * identify a command
 *
 *
 */
public interface Command {

	/**
	 * Command code shared across the socket command package; its use in framing is not visible in
	 * these files, so keep its value unchanged where peers depend on it.
	 */
	static final int MAGIC = 6543;

	/**
	 *
	 * authenticate command
	 *
	 */
	static final int TYPE_AUTHENTICATE = 17;

	/**
	 *
	 * returns the type of this command
	 *
	 */
	int commandType();

	/**
	 *
	 * write a command to an output stream
	 *
	 */
	void write(DataByteArrayOutputStream out) throws Exception;

	/**
	 *
	 * read a command from an input stream
	 *
	 */
	void read(DataByteArrayInputStream in) throws Exception;

	/**
	 *
	 * return if this command is a reply
	 *
	 */
	boolean isReply();

	/**
	 *
	 * set reply
	 *
	 */
	void setReply(boolean rb);

	/**
	 *
	 * get the exception for this command.
	 *
	 */
	Throwable getError();

	/**
	 *
	 * set exception for this command
	 *
	 */
	void setError(Throwable error);

}
