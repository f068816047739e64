/*
 * Creates and opens per-destination message tables in a JDBC database found through JNDI, and
 * hands each one to a JdbcStore. startService looks up the DataSource and can load a DDL script
 * file, sorting its statements into message-table statements, which carry a ${...} placeholder,
 * and sequence-table statements, which mention MQSEQ. createMessageStore builds and checks a table
 * name, runs initDatabase to create the message table and the shared MQSEQ sequence table if
 * either is missing, then starts a UIDGenerator one above the table's largest MID. startService
 * must run before createMessageStore, because it sets dataSource and the scripts.
 */
package com.fensalor.mq.store.jdbc;

import com.fensalor.mq.store.MQStore;
import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.MQStoreProvider;
import com.fensalor.mq.store.ManagedStoreProvider;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.store.StoreProviderType;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.server.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class JdbcStoreProvider extends ManagedStoreProvider implements MQStoreProvider, JdbcStoreProviderMBean {
    private static String SERVICE_NAME = "JdbcStoreProvider";

    private String dataSourceJndiName;

    public static String QUEUE_PREFIX = "MQQ";

    public static String TOPIC_PREFIX = "MQT";

    public static String SUBSCRIPTION_PREFIX = "MQS";

    private DataSource dataSource;

    private String dbScriptFileName;

    private List<String> msgScript;

    private List<String> seqScript;

    private String schema;

    /**
     * Matches a ${word} placeholder; startService uses it to mark message-table statements, and
     * initDatabase replaces every such placeholder with the table name.
     */
    private Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");

    /**
     * Only letters, digits, '_', '$' and '#' pass; "Q_app_orders" matches, while "Q_app_my-queue"
     * is rejected because of '-'.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N}_$#]+");

    public JdbcStoreProvider(String name) {
        super(SERVICE_NAME, name);
        msgScript = new ArrayList<String>();
        seqScript = new ArrayList<String>();
    }
    
    public JdbcStoreProvider() {
        super(SERVICE_NAME);
        msgScript = new ArrayList<String>();
        seqScript = new ArrayList<String>();
    }
    
    public String getSchema() {
        return schema;
    }

    /**
     * tableName is the sequence table (createMessageStore passes UIDGenerator.tableName, "MQSEQ")
     * and tblName the message table; each is created only when the metadata lists no TABLE of that
     * name in the schema, and a loaded script replaces the built-in DDL.
     */
    protected void initDatabase(String tableName, String tblName) throws MessageStoreException{
        Connection conn = null;
        Statement stmt = null;
        ResultSet tables = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            DatabaseMetaData dbmd = conn.getMetaData();

            // find out if table already exists
            tables = dbmd.getTables(null, getSchema(), storedName(dbmd, tblName),
                    new String[] { "TABLE" });
            if (!tables.next()) {
                if (msgScript.size() > 0) {
                    for (String sql : msgScript) {
                        // quoteReplacement makes a '$' in the table name, which TABLE_NAME_PATTERN
                        // allows, go in literally instead of being read as a group reference.
                        stmt.execute(pattern.matcher(sql).replaceAll(Matcher.quoteReplacement(tblName)));
                    }
                } else {
                    // create jms message table
                    String ddl = getCreateTableSQL(tblName);
                    stmt.execute(ddl);
                    ddl =  getCreateIndexSql(tblName);
                    if (ddl != null) {
                        stmt.execute(ddl);
                    }
                }
            }
                
            // The first result set is closed here because the variable is reused and the finally
            // block closes only the last one.
            tables.close();
            tables = dbmd.getTables(null, getSchema(), storedName(dbmd, tableName), new String[] { "TABLE" });
            if (!tables.next()) {
                if (seqScript.size() > 0) {
                    for (String sql : seqScript) {
                        // Sequence statements run unchanged, with no placeholder substitution.
                        stmt.execute(sql);
                    }
                } else {
                    String ddl = getCreateSeqSQL(tableName);
                    stmt.execute(ddl);
                }
            }
        } catch (SQLException ex) {
            throw new MessageStoreException(ex);
        } finally {
            closeResources(conn, stmt, tables);
        }
    }

    public boolean existTable(String tblName, Connection con)
            throws SQLException {
        ResultSet tables = null;
        DatabaseMetaData dbmd = con.getMetaData();

        // find out if table already exists
        tables = dbmd.getTables(null, getSchema(), storedName(dbmd, tblName),
                new String[] { "TABLE" });
        return tables.next();
    }

    // An unquoted name is looked up in the case the database stores it in.
    private static String storedName(DatabaseMetaData dbmd, String name) throws SQLException {
        if (dbmd.storesMixedCaseIdentifiers()) {
            return name;
        }
        // On a database that stores unquoted names in upper case, "Q_app_orders" is looked up as
        // "Q_APP_ORDERS".
        return dbmd.storesLowerCaseIdentifiers() ? name.toLowerCase() : name.toUpperCase();
    }
    
    protected String getCreateIndexSql(String tblName) {
        // For "Q_a_b" this gives an index "Q_a_b_INDEX" on the two UID halves and the fragment
        // number; a subclass that returns null skips the index in initDatabase.
        return "CREATE INDEX "+tblName+"_INDEX on "+tblName+"(MUIDH,MUIDL,MFRAGSEQ)";       
    }

    @Override
    protected void startService() throws Exception {
        // The name is required before any lookup; a later change to it takes effect only on the
        // next startService, since the lookup happens only here.
        if (dataSourceJndiName == null || dataSourceJndiName.length() == 0) {
            throw new MessageStoreException("Data source JNDI name was not configured");
        }
        
        InitialContext cxt = new InitialContext();
        dataSource = (DataSource) cxt.lookup(dataSourceJndiName);
        // Clearing makes a restart re-read the script instead of appending its statements a second
        // time.
        msgScript.clear();
        seqScript.clear();
        if (getDbScriptFileName() != null) {
            File file = Config.getFile(getDbScriptFileName());
            if (!file.exists()) {
                throw new IOException("DBScript file "+getDbScriptFileName()+" not exists");
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            
            try {
                char[] c = new char[1024];
                StringBuffer buffer = new StringBuffer();
                int count = -1;
                // Reads the whole file in chunks of up to 1024 chars.
                while ((count = reader.read(c)) != -1) {
                    buffer.append(c, 0, count);
                }
                String sqlStr = buffer.toString().trim();
                // replace comments and line breaks with a space, keeping quoted literals
                String regularExpression = "(?ms)('(?:''|[^'])*')|(--.*?$|/\\*.*?\\*/)|\n|\r";
                // Group 1 keeps a quoted literal followed by a space, and a comment or line break
                // becomes a single space because $1 is empty for it; for example "a -- x" then a
                // newline then "b" becomes "a", three spaces, "b".
                String noCommentStr = Pattern.compile(regularExpression).matcher(sqlStr).replaceAll("$1 ").trim();
                
                // Statements are split on each ';' outside a quoted literal; a trailing ';' yields
                // no empty last element because String.split drops trailing empty strings.
                String[] script = noCommentStr.split(";(?=(?:[^']*'[^']*')*[^']*$)");

                // A statement with a placeholder goes to msgScript even if it also names MQSEQ;
                // one with neither makes startup fail.
                Pattern msgTemp = Pattern.compile("MQSEQ");
                for (String sql : script) {
                    if (pattern.matcher(sql).find()) {
                        msgScript.add(sql);
                    } else if (msgTemp.matcher(sql).find()) {
                        seqScript.add(sql);
                    } else {
                        // An empty file also ends here, since splitting an empty string yields one
                        // empty statement that matches neither pattern.
                        throw new MessageStoreException("Sequence table script not valid:"+sql);
                    }
                }
                
            } finally {
                IOUtils.closeIO(reader);
            }
        }
    }

    @Override
    public void stopService() {
    }

    /**
     * Places this provider under the store manager's ObjectName in the management tree.
     */
    public ObjectName getParent() {
        return MQStoreManager.OBJECT_NAME;
    }

    /**
     * Type "q", prefix "app" and destination "orders" give "Q_app_orders"; the type letter is
     * matched in any case but written in upper case.
     */
    public String getMsgTblName(String destName, String type, String tablePrefix)
            throws MessageStoreException {
        String prefix = "";

        String tblName = null;
        if ("Q".equalsIgnoreCase(type)) {
            tblName = prefix + "Q_"
                    + tablePrefix + "_" + destName;
        } else if ("T".equalsIgnoreCase(type)) {
            tblName = prefix + "T_"
                    + tablePrefix + "_" + destName;
        } else if ("S".equalsIgnoreCase(type)) {
            tblName = prefix + "S_"
                    + tablePrefix + "_" + destName;
        } else {
            throw new MessageStoreException("Type " + type + " Not valid");
        }

        // The check covers the assembled name, so the prefix and destination must also use only
        // the allowed characters.
        if (!TABLE_NAME_PATTERN.matcher(tblName).matches()) {
            throw new MessageStoreException("Table name " + tblName + " Not valid");
        }

        return tblName;
    }

    /**
     * Holds one row per message table, keyed by its name; UIDGenerator keeps the upper end of its
     * reserved block of ids in MQSEQNEXT.
     */
    protected String getCreateSeqSQL(String tableName) {
        return "CREATE TABLE "+tableName+"( MQSEQNAME  varchar(255) NOT NULL,"+
        "MQSEQNEXT INT NOT NULL,PRIMARY KEY(MQSEQNAME))";
    }
    
    /**
     * MID is the key handed out by UIDGenerator; MUIDH, MUIDL and MFRAGSEQ are the columns the
     * index covers.
     */
    protected String getCreateTableSQL(String tableName) {
        return "CREATE TABLE "+tableName+"(MID int NOT NULL,"+
                "MUIDH bigint NOT NULL, MUIDL bigint NOT NULL,"+
                "MPRIORITY int NOT NULL,MTIMESTAMP bigint NOT NULL,"+
                "MEXPIRATION bigint NOT NULL,MPERSISTENT int NOT NULL,"+
                "MFRAGCOUNT int NOT NULL,MFRAGSEQ int NOT NULL,"+
                "MTOKEN int NOT NULL,MSRCROUTER varchar(255) ,MSOURCE varchar(255),"+
                "MSG blob NOT NULL,PRIMARY KEY (MID))";
    }
    
    public DataSource getDataSource() {
        return dataSource;
    }
    
    /**
     * Set the JNDI name of the data source.
     * 
     * @pre jndiName != null
     */
    public void setDataSourceJNDIName(String jndiName) {
        // Same checks and notification as setDataSourceJndiName; both report the attribute as
        // "DataSourceJNDIName".
        if (jndiName == null || jndiName.length() == 0) {
            throw new IllegalArgumentException("Null data source JNDI name");
        }
        String old = this.dataSourceJndiName;
        this.dataSourceJndiName = jndiName;
        
        sendAttributeChangeNotification("DataSourceJNDIName",
                                        "java.lang.String",
                                        old,
                                        jndiName);
    }

    /**
     * Get the JNDI name of the data source.
     * 
     * @return the JNDI name of the data source.
     */
    public String getDataSourceJndiName() {
        return dataSourceJndiName;
    }
    
    /**
     * Set the JNDI name of the data source.
     * 
     * @pre jndiName != null
     */
    public void setDataSourceJndiName(String jndiName) {
        if (jndiName == null || jndiName.length() == 0) {
            throw new IllegalArgumentException("Null data source JNDI name");
        }
        String old = this.dataSourceJndiName;
        this.dataSourceJndiName = jndiName;

        sendAttributeChangeNotification("DataSourceJNDIName",
                "java.lang.String",
                old,
                jndiName);
    }
    
    /**
     * Closes in the reverse order of opening, skips nulls, and swallows each close failure so the
     * remaining resources are still closed.
     */
    public static void closeResources(Connection conn, Statement stmt,
            ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
            }
        } 

        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
            }
        } 
        
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e1) {
            }
        }
    }
    
    @Override
    public MQStore createMessageStore(String destName, String type,
            String tablePrefix) throws MessageStoreException {
        String tblName = getMsgTblName(destName, type, tablePrefix);

        // The tables must exist before getInitIdVal queries MAX(MID) from the message table.
        initDatabase(UIDGenerator.tableName, tblName);

        // If the largest MID is 41 the generator starts at 42; on an empty table MAX gives SQL
        // NULL, getInt reads it as 0, and the start is 1.
        int id = this.getInitIdVal(tblName);
        return new JdbcStore(this, tblName, new UIDGenerator(this.getDataSource(), tblName, id));
    }
    
    private int getInitIdVal(String tableName) throws MessageStoreException {
        String maxValue = "SELECT MAX(MID) from " + tableName;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        int v = 0;
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(maxValue);

            while (rs.next()) {
                v = rs.getInt(1);
            }
        } catch (SQLException ex) {
            throw new MessageStoreException(ex);
        } finally {
            closeResources(conn, stmt, rs);
        }
        // The result is one past the highest stored id, so the generator's first id does not
        // collide with an existing row.
        return v + 1;
    }
    
    public String getDbScriptFileName() {
        return dbScriptFileName;
    }

    public void setDbScriptFileName(String dbScriptFileName) {
        this.dbScriptFileName = dbScriptFileName;
    }

    public void setSchema(String schema) {
        // An empty string becomes null, which getTables treats as "do not narrow by schema".
        if (schema.equals("")) {
            this.schema = null;
        } else {
            this.schema = schema;
        }
    }

    @Override
    public StoreProviderType getStoreType() {
        return StoreProviderType.JDBC;
    }

}
