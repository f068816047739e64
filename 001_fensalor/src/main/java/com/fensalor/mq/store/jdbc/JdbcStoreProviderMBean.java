/*
 * Management interface exposing the JDBC store provider's data source JNDI name, script file name
 * and schema as read/write attributes.
 */
package com.fensalor.mq.store.jdbc;

import com.fensalor.mq.store.ManagedStoreProviderMBean;

public interface JdbcStoreProviderMBean extends ManagedStoreProviderMBean {
	String getDataSourceJndiName();

	void setDataSourceJndiName(String jndiName);
	
	void setDbScriptFileName(String dbScriptFileName);
	
	String getDbScriptFileName();

	String getSchema();
	
	void setSchema(String schema);
}
