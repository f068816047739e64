/*
 * Carries a user name and password as the authentication command; after the base class reads or
 * writes its own part, a request adds the two UTF strings and a reply adds nothing.
 */
package com.fensalor.mq.socket.command.impl;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

/**
 *
 * authenticate command
 *
 */
public class SimpleAuthenticate extends AbstractCommand {
	private String user;
	private String pwd;

	public SimpleAuthenticate(String user, String pwd) {
		super();
		this.user = user;
		this.pwd = pwd;
	}

	public SimpleAuthenticate() {
		super();
	}

	/**
	 *
	 * returns the type of this command
	 *
	 */
	public int commandType() {
		return TYPE_AUTHENTICATE;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return pwd;
	}

	@Override
	public void read(DataByteArrayInputStream in) throws Exception {
		super.read(in);
		// read and write must test reply the same way, or one side would expect two strings the
		// other never sent.
		if (!reply) {
			this.user = in.readUTF();
			this.pwd = in.readUTF();
		}
	}

	@Override
	public void write(DataByteArrayOutputStream out) throws Exception {
		super.write(out);
		if (!reply) {
			out.writeUTF(user);
			out.writeUTF(pwd);
		}
	}

}
