/*
 * Stores the JDBC store provider's data source JNDI name, script file name and schema as string
 * properties of StoreProviderConfig, with the type fixed to StoreProviderType.JDBC.
 */
package com.fensalor.mq.store.jdbc;

import com.fensalor.mq.store.StoreProviderConfig;
import com.fensalor.mq.store.StoreProviderType;

public class JdbcStoreProviderConfig extends StoreProviderConfig{
    private static final long serialVersionUID = 7621444412838753189L;

    public JdbcStoreProviderConfig(String name, String desc, String jndiName) {
        super(name, desc, StoreProviderType.JDBC, jndiName);
    }
    
    public void setDataSourceJndiName(String jndiName) {
        this.addProperty("DataSourceJndiName", jndiName);
    }

    public void setDbScriptFileName(String dbScriptFileName) {
    	// Places script names under dbscript/: "oracle.sql" becomes "dbscript/oracle.sql", a name
    	// that already has the prefix is kept as is, and null is stored unchanged.
    	if(dbScriptFileName != null && !dbScriptFileName.startsWith("dbscript/"))
    			dbScriptFileName = "dbscript/" + dbScriptFileName; 
        this.addProperty("DbScriptFileName", dbScriptFileName);
    }
    
    public void setSchema(String schema) {
        this.addProperty("Schema", schema);
    }
}
