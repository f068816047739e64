/*
 * Runs one Berkeley DB JE environment as a managed service and hands out message stores, each
 * opening a named database inside it. Settings are plain fields changed through MBean setters that
 * send an attribute-change notification only when the value really changes. startService reads the
 * environment settings once to build the EnvironmentConfig and open the environment, while
 * createMessageStore passes the current store flags to each new store. createMessageStore and the
 * maintenance methods depend on dbenv, which exists only after startService has succeeded.
 */
package com.fensalor.mq.store.db;

import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.MQStoreManager;
import com.fensalor.mq.store.ManagedStoreProvider;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.store.MessageStoreProvider;
import com.fensalor.mq.store.StoreProviderType;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.ReflectUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;
import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.management.ObjectName;

public class BerkeleyStoreProvider extends ManagedStoreProvider implements
        BerkeleyStoreProviderMBean, MessageStoreProvider {

    //默认cache大小为20M字节
    public static final long DEF_CACHE_SIZE = 20480L;
    //最小cache大小为512K字节
    public static final long MIN_CACHE_SIZE = 512L;
    //默认日志文件最大为10M字节
    public static final long DEF_LOG_MAX = 10240L;
    //默认存储目录
    public static final String DEF_STROE_DIR = "store/persisent";
    //默认事务提交时同步
    public static final boolean DEF_TXN_NOSYNC = false;
    //默认事务提交时写不同步
    public static final boolean DEF_TXN_WRITE_NOSYNC = true;
    //是否支持XA
    public static final boolean DEF_XA_SUPPORTED = false;
    //是否支持事务
    public static final boolean DEF_TXN_SUPPORTED = true;
    //延迟写
    public static final boolean DEF_DEFFERRED_WRITE = false;
    //是否是临时数据库
    public static final boolean DEF_TEMPORARY = false;
    //berkleyDB配置文件
    public static final String DEF_CONFIG_FILE = "config/je.properties";
    
    private static String SERVICE_NAME = "DBMessageStoreProvider";
    private String storeDir = DEF_STROE_DIR;
    private boolean txnNoSync = DEF_TXN_NOSYNC;
    private boolean txnWriteNoSync = DEF_TXN_WRITE_NOSYNC;
    /**
     * Held in kilobytes, as is logFileMax; startService turns both into bytes by shifting left by
     * 10.
     */
    private long cacheSize = DEF_CACHE_SIZE;
    /**
     * Forced to true at start when xaSupported is set, and when true it clears defferedWrite and
     * temporary at start.
     */
    private boolean txnSupported = DEF_TXN_SUPPORTED;
    private boolean xaSupported = DEF_XA_SUPPORTED;
    private long logFileMax = DEF_LOG_MAX;
    private boolean temporary = DEF_TEMPORARY;
    private boolean defferedWrite = DEF_DEFFERRED_WRITE;
    private String config = DEF_CONFIG_FILE;
    
    /**
     * Null until startService opens the environment; each maintenance method checks it and does
     * nothing while it is null.
     */
    private Environment dbenv;
    
    public BerkeleyStoreProvider(String name) {
        super(SERVICE_NAME, name);
    }
    
    public BerkeleyStoreProvider() {
        super(SERVICE_NAME);
    }

    @Override
    public boolean isDefferredWrite() {
        return defferedWrite;
    }

    /**
     * Like the other setters, stores the value and sends a notification with old and new values
     * only if they differ, so setting an equal value is silent.
     */
    @Override
    public void setDefferredWrite(boolean newValue) {
        boolean oldValue = defferedWrite;
        if (oldValue != newValue) {
            this.defferedWrite = newValue;
            super.sendAttributeChangeNotification("DefferedWrite",
                        Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    @Override
    public boolean isTxnSupported() {
        return txnSupported;
    }

    @Override
    public void setTxnSupported(boolean newValue) {
        boolean oldValue = txnSupported;
        if (oldValue != newValue) {
            this.txnSupported = newValue;
            super.sendAttributeChangeNotification("TxnSupported",
                        Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    @Override
    public boolean isXASupported() {
        return xaSupported;
    }

    @Override
    public void setXASupported(boolean newValue) {
        boolean oldValue = xaSupported;
        if (oldValue != newValue) {
            this.xaSupported = newValue;
            super.sendAttributeChangeNotification("XASupported", 
                        Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    @Override
    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public void setTemporary(boolean newValue) {
        boolean oldValue = temporary;
        if (oldValue != newValue) {
            this.temporary = newValue;
            super.sendAttributeChangeNotification("Temporary",
                        Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    @Override
    public long getLogFileMax() {
        return logFileMax;
    }

    /**
     * Values below DEF_LOG_MAX are raised to it before the comparison, e.g. 4096 becomes 10240,
     * and if the field already holds 10240 nothing is sent.
     */
    @Override
    public void setLogFileMax(long newValue) {
        if (newValue < DEF_LOG_MAX) {
            newValue = DEF_LOG_MAX;
        }
        long oldValue = logFileMax;
        if (oldValue != newValue) {
            this.logFileMax = newValue;
            super.sendAttributeChangeNotification("LogFileMax", 
                        Long.valueOf(oldValue), Long.valueOf(newValue));
        }
    }

    @Override
    public StoreProviderType getStoreType() {
        return StoreProviderType.Berkeley;
    }

    @Override
    public ObjectName getParent() {
        return MQStoreManager.OBJECT_NAME;
    }

    @Override
    public String getStoreDirectory() {
        return storeDir;
    }

    /**
     * An empty name is rejected; otherwise the field changes only when StringUtils.isModified
     * reports a difference.
     */
    @Override
    public void setStoreDirectory(String newValue) {
        if (StringUtils.isEmpty(newValue)) {
            throw new IllegalArgumentException("Empty directory name");
        }
        String oldValue = storeDir;
        if (StringUtils.isModified(oldValue, newValue)) {
            this.storeDir = newValue;
            super.sendAttributeChangeNotification("StoreDirectory", oldValue, newValue);
        }
    }

    @Override
    public boolean getTransactionCommitNoSync() {
        return txnNoSync;
    }

    @Override
    public void setTransactionCommitNoSync(boolean newValue) {
        boolean oldValue = txnNoSync;
        if (oldValue != newValue) {
            this.txnNoSync = newValue;
            super.sendAttributeChangeNotification("TransactionCommitNoSync", 
                        Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }
    
    @Override
    public boolean getTransactionCommitWriteNoSync() {
        return this.txnWriteNoSync;
    }

    @Override
    public void setTransactionCommitWriteNoSync(boolean newValue) {
        boolean oldValue = txnWriteNoSync;
        if (oldValue != newValue) {
            this.txnWriteNoSync = newValue;
            super.sendAttributeChangeNotification("TransactionWriteNoSync", 
                        Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }
    
    @Override
    public long getCacheSize() {
        return cacheSize;
    }
    
    /**
     * Values below MIN_CACHE_SIZE are raised to it, e.g. 100 becomes 512, which startService turns
     * into 524288 bytes.
     */
    @Override
    public void setCacheSize(long newValue) {
        if (newValue < MIN_CACHE_SIZE) {
            newValue = MIN_CACHE_SIZE;
        }
        long oldValue = cacheSize;
        if (oldValue != newValue) {
            this.cacheSize = newValue;
            super.sendAttributeChangeNotification("CacheSize",
                        Long.valueOf(oldValue), Long.valueOf(newValue));
        }
    }
    
    @Override
    public String getConfigFileName() {
        return config;
    }
    
    @Override
    public void setConfigFileName(String newValue) {
        String oldValue = config;
        if (oldValue != newValue) {
            this.config = newValue;
            super.sendAttributeChangeNotification("ConfigFileName", oldValue, newValue);
        }
    }

    /**
     * Deletes the whole store directory, which startService uses as the environment home, and with
     * it every database file of the environment.
     */
    @Override
    public void cleanBeforeStart() {
        FileUtil.removeDir(Config.getFile(storeDir));
    }

    @Override
    protected void initService() throws Exception {
    }
    
    @Override
    protected void startService() throws Exception {
        File storedir = Config.getFile(storeDir);
        // An existing directory is used as is; otherwise it and any missing parents are created,
        // and failure to create stops the start.
        if (!storedir.isDirectory() && !storedir.mkdirs()) {
            throw new MessageStoreException("Cannot create directory "
                                          + storedir.getPath());
        }
        EnvironmentConfig envConfig = null;
        // With no config file name the library defaults are used; a named file must exist and is
        // loaded as Properties into the EnvironmentConfig, and the settings below are then applied
        // on top of it.
        if (StringUtils.isEmpty(config)) {
            envConfig = new EnvironmentConfig();
        } else {
            File cfgFile = Config.getFile(config);
            if (!cfgFile.exists()) {
                throw new MessageStoreException("BerkleyDB environment configure "
                                              + "file no exists. file path = "
                                              + cfgFile.getAbsolutePath());
            }
            Properties p = new Properties();
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(cfgFile);
                p.load(inputStream);
            } catch (IOException e) {
                throw new MessageStoreException("Load berkleyDB environment configure "
                                              + "fail. file path = "
                                              + cfgFile.getAbsolutePath(), e);
            } finally {
                IOUtils.closeIO(inputStream);
            }
            envConfig = new EnvironmentConfig(p);
        }
        ReflectUtils.setter(envConfig, "setAllowCreate", true, boolean.class);
        // XA implies transactions, and transactions rule out deferred write and temporary
        // databases; the fields are overwritten here without notifications, so getters report the
        // effective values after start and stores created later receive them.
        if (xaSupported) {
            txnSupported = true;
        }
        if (txnSupported) {
            defferedWrite = false;
            temporary = false;
        }
        ReflectUtils.setter(envConfig, "setTransactional", txnSupported, boolean.class);
        ReflectUtils.setter(envConfig, "setTxnNoSync", txnNoSync, boolean.class);
        ReflectUtils.setter(envConfig, "setTxnWriteNoSync", txnWriteNoSync, boolean.class);
        // The cache size in kilobytes becomes bytes, e.g. the default 20480 << 10 gives 20971520.
        ReflectUtils.setter(envConfig, "setCacheSize", cacheSize << 10, long.class);
        // The log file maximum is converted from KB to bytes in the same way, for example the
        // default 10240 << 10 gives 10485760 bytes.
        ReflectUtils.invoke(envConfig, "setConfigParam", new Object[]{"je.log.fileMax",
                    String.valueOf(logFileMax << 10)}, String.class, String.class);
        try {
            dbenv = new Environment(storedir, envConfig);
        } catch (DatabaseException e) {
            throw new MessageStoreException(e);
        }
    }
    
    /**
     * Stops the service only when the server's state is 2 or 3; in any other state the call
     * returns without touching the environment.
     */
    @Override
    public void stop() {
        MQServer mqserver = MQServer.getInstance();
        if (mqserver.getState() == 2
                || mqserver.getState() == 3) {
            super.stop();
        }
    }
    
    public Environment getEnvironment() {
        return dbenv;
    }
    
    /**
     * Runs the log cleaner before closing the environment; a failure in either step is wrapped in
     * MessageStoreException.
     */
    protected void stopService() throws MessageStoreException {
        if (dbenv != null) {
            try {
                dbenv.cleanLog();
                dbenv.close();
            } catch (Exception e) {
                throw new MessageStoreException(e);
            }
        }
    }
    
    /**
     * The database name joins the three parts with underscores, e.g. type q, subname s1 and
     * destination d give q_s1_d. With XA on, a DBMessageStoreXAOn is built without the three store
     * flags; otherwise the current txnSupported, defferedWrite and temporary values go to the new
     * store, so later changes affect only stores created afterwards.
     */
    public MessageStore createMessageStore(String type, String subname, String destination) 
            throws MessageStoreException {
        if (dbenv == null) {
            throw new IllegalStateException("Service is not running");
        }
        String name = type + '_' + subname + '_' + destination;
        if (xaSupported) {
            return new DBMessageStoreXAOn(log, this, name);
        }
        return new DBMessageStoreXAOff(log, this, name, txnSupported, defferedWrite, temporary);
    }

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    /**
     * Returns an empty array when the environment is not open or listing fails, so callers never
     * get null.
     */
    public String[] getDatabaseNames() {
        if (dbenv == null) {
            return EMPTY_STRING_ARRAY;
        }
        try {
            List<String> names = dbenv.getDatabaseNames();
            return names.toArray(EMPTY_STRING_ARRAY);
        } catch (DatabaseException e) {}
        return EMPTY_STRING_ARRAY;
    }

    /**
     * Does nothing before the environment is open; otherwise drops the named database and its
     * records.
     */
    public void removeDatabase(String name) throws MessageStoreException {
        if (dbenv != null) {
            try {
                dbenv.removeDatabase(null, name);
            } catch (DatabaseException e) {
                throw new MessageStoreException(e);
            }
        }
    }
    
    public void cleanLog() throws MessageStoreException {
        if (dbenv != null) {
            try {
                dbenv.cleanLog();
            } catch (DatabaseException e) {
                throw new MessageStoreException(e);
            }
        }
    }
    
    public void evictMemory() throws MessageStoreException {
        if (dbenv != null) {
            try {
                dbenv.evictMemory();
            } catch (DatabaseException e) {
                throw new MessageStoreException(e);
            }
        }
    }
    
    /**
     * force asks for a checkpoint even if nothing has changed since the last one.
     */
    public void checkpoint(boolean force) throws MessageStoreException {
        if (dbenv != null) {
            try {
                CheckpointConfig config = new CheckpointConfig();
                config.setForce(force);
                dbenv.checkpoint(config);
            } catch (DatabaseException e) {
                throw new MessageStoreException(e);
            }
        }
    }
    
    /**
     * Like the other maintenance calls, this does nothing before startService and wraps library
     * errors in MessageStoreException.
     */
    public void sync() throws MessageStoreException {
        if (dbenv != null) {
            try {
                dbenv.sync();
            } catch (DatabaseException e) {
                throw new MessageStoreException(e);
            }
        }
    }
}
