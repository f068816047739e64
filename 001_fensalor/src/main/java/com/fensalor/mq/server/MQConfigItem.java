/*
 * Describes one configuration source: its file name, tag-name definition, logger and a class name.
 */
package com.fensalor.mq.server;

import com.fensalor.logging.Logger;

public interface MQConfigItem {
	public String getFileName();

	public DtdDefination getDtdDefination();

	public Logger getLogger();

	public String getClassName();
}
