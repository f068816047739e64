/*
 * A named extension destination of type FilePool. Its getPrefix joins "AMQ.Ext.", the inherited
 * type field and a trailing dot.
 */
package com.fensalor.mq.file.client.destination;

import com.fensalor.jms.destination.ExtDestinationImpl;

public class FilePoolImpl extends ExtDestinationImpl {

	public static final String TYPE = "FilePool";

	private static final long serialVersionUID = 7975348409453784958L;

	public FilePoolImpl(String name) {
		super(name, TYPE);
	}

	@Override
	public String getPrefix() {
		return "AMQ.Ext." + type + ".";
	}

}
