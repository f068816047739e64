/*
 * Singleton DestinationBuilder that turns an extended destination of type "FilePool" into a
 * DestinationFile. Any other input yields null rather than an exception, so the caller must handle
 * null. This covers a plain DestinationImpl and an ExtDestinationImpl of another type; the type
 * match is exact, so "filepool" also returns null.
 */
package com.fensalor.mq.file.server.destination;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.destination.ExtDestinationImpl;
import com.fensalor.jms.server.destination.DestinationBuilder;
import com.fensalor.jms.server.destination.DestinationContext;
import com.fensalor.jms.server.destination.JMSDestination;

/**
 * 文件目的地的构造器，负责创建文件目的地。
 * 
 */
public class DestinationFileBuilder implements DestinationBuilder {
	private static final DestinationFileBuilder instance = new DestinationFileBuilder();

	private DestinationFileBuilder() {
	}

	/**
	 * 获取{@link DestinationFileBuilder}的实例。
	 * 
	 * @return DestinationFileBuilder实例。
	 */
	public static final DestinationFileBuilder getInstance() {
		return instance;
	}

	@Override
	public JMSDestination build(DestinationImpl impl, DestinationContext context)
			throws Exception {
		DestinationFile dest = null;
		if (impl instanceof ExtDestinationImpl) {
			ExtDestinationImpl extImpl = (ExtDestinationImpl) impl;
			if ("FilePool".equals(extImpl.type()))
				dest = new DestinationFile(extImpl, context);
		}

		return dest;
	}
}
