/*
 * Runs a message-router container as a managed service, optionally guarded by an exclusive lock so
 * the container starts only once the lock is held. startService builds the Locker once from
 * lockMode: NonLocker for "none", or JdbcLocker for "jdbc", using the "lock" SQL from a properties
 * file and a JNDI data source. It then runs internalStart on the calling thread or a new one.
 * internalStart enables the lock, blocks in tryLock, then starts the container, and internalStop
 * stops it and breaks the lock. continueStart, guarded by syncObj, lets a stop arriving during
 * tryLock cancel the start.
 */
package com.fensalor.mq.bootstrap.fensalor;

import com.fensalor.mq.container.MQMicroContainerImpl;
import com.fensalor.mq.container.MXArchitecture;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class MQBootstrapService extends Service
		implements MQBootstrapServiceMBean {

	/**
	 * Property key whose value in the lock SQL file is the statement JdbcLocker executes.
	 */
	private static final String KEY_LOCK = "lock";

	/** MQRegistry class name */
	public static final String DEFAULT_MQ_REGISTRY_CLASSNAME = "com.fensalor.mq.server.MQRegistry";

	/** MXArchitecture class name */
	public static final String DEFAULT_MXARCHITECTURE_CLASSNAME = "com.fensalor.mq.manager.DefaultMXArchitecture";

	private String mqRegistryClassName;
	private String mxArchitectureClassName;
	private String configFile;
	private MQMicroContainerImpl container;
	private String routerName;

	/**
	 * True runs the lock wait and container start on the thread calling startService; false hands
	 * them to a new thread so startService returns while the lock is still pending.
	 */
	private boolean bootstrapSync = true;

	/** 数据源JNDI */
	private String dataSourceJndi;

	/** 锁sql文件 */
	private String lockSqlFile;

	/** 锁方式：none, jdbc，默认none */
	private String lockMode = "none";

	/** 获取锁的间隔时间(ms) */
	private int lockAcquireInterval = 3000;

	/** 加锁器 */
	private volatile Locker locker;

	/** 可继续的启动 */
	private boolean continueStart;

	/** 同步块锁 */
	private final Object syncObj = new Object();

	public MQBootstrapService() {
		this("MQBootstrapService");
	}

	public MQBootstrapService(String name) {
		super(name);
	}

	public int getLockAcquireInterval() {
		return lockAcquireInterval;
	}

	public void setLockAcquireInterval(int lockAcquireInterval) {
		int oldLockAcquireInterval = this.lockAcquireInterval;
		if(oldLockAcquireInterval != lockAcquireInterval){
			this.lockAcquireInterval = lockAcquireInterval;
			sendAttributeChangeNotification("LockAcquireInterval",
					"java.lang.Integer", oldLockAcquireInterval, lockAcquireInterval);
		}
	}

	public void setMQServiceFile(String configFile) {
		if(StringUtils.isEmpty(configFile)) throw new IllegalArgumentException("MQServiceFile can't be " + configFile);
		String oldConfigFile = this.configFile;
		if(StringUtils.isModified(oldConfigFile,configFile)){
			this.configFile = configFile;
			sendAttributeChangeNotification("MQServiceFile",
				"java.lang.String", oldConfigFile, configFile);
		}
	}

	public String getLockSqlFile() {
		return lockSqlFile;
	}

	public void setLockSqlFile(String lockSqlFile) {
		if(StringUtils.isEmpty(lockSqlFile)) throw new IllegalArgumentException("Lock sql file can't be " + lockSqlFile);
		String oldLockSqlFile = this.lockSqlFile;
		if(StringUtils.isModified(oldLockSqlFile,lockSqlFile)){
			this.lockSqlFile = lockSqlFile;
			sendAttributeChangeNotification("LockSqlFile", "java.lang.String", oldLockSqlFile, lockSqlFile);
		}
	}

	@Override
	public ObjectName objectName() {
		return OBJECT_NAME;
	}

	protected void startService() throws Exception {
		// The locker is built only once, so later changes to lockMode, lockSqlFile, dataSourceJndi
		// or lockAcquireInterval do not affect an existing locker.
		if(locker == null) locker = createLocker();
		if(bootstrapSync){
			internalStart();
		} else {
			new Thread(new AsyncBootstrap(),"Async-Bootstrap").start();
		}
	}

	@Override
	protected void stopService() throws Exception {
		// Clears any pending suspension so the next start tries to lock at once.
		locker.suspend(0); // 打开下一次上锁不等待
		internalStop();
	}

	private void internalStart() throws Exception {
		// Taken with internalStop's syncObj block, so a stop either runs wholly before this block
		// or wholly after it. If after, it sets continueStart false and breaks the lock, making
		// tryLock return false.
		synchronized (syncObj) {
			continueStart = true;
			locker.openLock();
		}
		// Called outside syncObj because it can block indefinitely, and internalStop must still be
		// able to take syncObj to break it.
		if(locker.tryLock()){
			synchronized (syncObj) {
				// A stop may land between tryLock returning true and this block; the lock just
				// acquired is then released instead of starting the container.
				if(!continueStart){
					locker.breakLock();
					log.info("Internal starting has cancled by stop service.");
					return;
				}
				startContainer();
			}
		} else {
			log.info("Internal starting has cancled by stop service.");
		}
	}
	
	private void internalStop() throws Exception {
		synchronized (syncObj) {
			continueStart = false;
			try {
				stopContainer();
			} finally {
				// In a finally block so the lock is released even when stopping the container
				// throws.
				locker.breakLock();
			}
		}
	}

	private void startContainer() throws Exception {
		if (container.start()) {
			container.afterMQServerStartup();
			log.info("Route "+ getRouterName() + " started");
		}
	}

	private void stopContainer() throws Exception {
		// A failure in the pre-shutdown hook is only logged so container.stop still runs.
		try {
			container.beforeMQServerShutdown();
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(),e);
		}
		if (container.stop()) {
			log.info("Route "+ getRouterName() + " stopped");
		}
	}

	@Override
	public String getMXArchitectureClassName() {
		if(mxArchitectureClassName == null){
			mxArchitectureClassName = DEFAULT_MXARCHITECTURE_CLASSNAME;
		}
		return mxArchitectureClassName;
	}

	public void setMXArchitectureClassName(String mxArchitectureClassName) {
		try {
			// Loads the class to validate it; an unknown class or one not implementing
			// MXArchitecture throws IllegalArgumentException, and the field is left unchanged.
			Class<?> architectureClass = Class.forName(mxArchitectureClassName);
			if(!MXArchitecture.class.isAssignableFrom(architectureClass))
				throw new IllegalArgumentException(
					"class " + mxArchitectureClassName + " must implements " + MXArchitecture.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		String oldMXArchitectureClassName = this.mxArchitectureClassName;
		this.mxArchitectureClassName = mxArchitectureClassName;
		sendAttributeChangeNotification("MXArchitectureClassName", "java.lang.String",
				oldMXArchitectureClassName, mxArchitectureClassName);
	}

	@Override
	public String getMQServiceFile() {
		return configFile;
	}

	@Override
	public String getMQRegistryClassName() {
		// Unlike getMXArchitectureClassName, the default is returned but not stored in the field.
		if (mqRegistryClassName == null)
			return DEFAULT_MQ_REGISTRY_CLASSNAME;
		return mqRegistryClassName;
	}
	
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
		return OBJECT_NAME;
	}

	public void setMQRegistryClassName(String mqRegistryClassName) {
		try {
			// Only checks that the class can be loaded; no type check is made.
			Class.forName(mqRegistryClassName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		String oldMQRegistryClassName = this.mqRegistryClassName;
		this.mqRegistryClassName = mqRegistryClassName;
		sendAttributeChangeNotification("MQRegistryClassName", "java.lang.String",
				oldMQRegistryClassName, mqRegistryClassName);
	}

	@Override
	public void setRouterName(String routerName) {
		if(StringUtils.isEmpty(routerName)){
			throw new IllegalArgumentException("RouteName can't be " + routerName);
		}
		String oldRouterName = this.routerName;
		if(StringUtils.isModified(oldRouterName,routerName)){
			this.routerName = routerName;
			sendAttributeChangeNotification("RouteName", "java.lang.String",
					oldRouterName, routerName);
		}
	}

	@Override
	public String getRouterName() {
		return routerName;
	}

	protected void initService() throws Exception {
		container = new MQMicroContainerImpl(this,getMBeanServer());
	}

	@Override
	public boolean isBootstrapSync() {
		return bootstrapSync;
	}

	@Override
	public void setBootstrapSync(boolean bootstrapSync) {
		boolean oldBootstrapSync = this.bootstrapSync;
		if(oldBootstrapSync != bootstrapSync){
			this.bootstrapSync = bootstrapSync;
			sendAttributeChangeNotification("BootstrapSync", "java.lang.Boolean",
					oldBootstrapSync, bootstrapSync);
		}
	}

	public String getDataSourceJndi() {
		return dataSourceJndi;
	}

	public void setDataSourceJndi(String dataSourceJndi) {
		String oldDataSourceJndi = this.dataSourceJndi;
		if(StringUtils.isModified(oldDataSourceJndi,dataSourceJndi)){
			this.dataSourceJndi = dataSourceJndi;
			sendAttributeChangeNotification("DataSourceJndi", "java.lang.String", oldDataSourceJndi, dataSourceJndi);
		}
	}

	public String getLockMode() {
		return lockMode;
	}

	public void setLockMode(String mode) {
		String formatted = formatLockMode(mode);
		String lockMode = this.lockMode;
		if(StringUtils.isModified(lockMode,formatted)){
			this.lockMode = formatted;
			sendAttributeChangeNotification("LockMode", "java.lang.String", lockMode, formatted);
		}
	}

	private final class AsyncBootstrap implements Runnable {

		@Override
		public void run() {
			try {
				log.info("Async-Bootstrap starting.");
				internalStart();
				log.info("Async-Bootstrap started.");
			} catch (Exception e) {
				log.error("Error occured when async bootstrap. Will be exit.",e);
				// With no caller to receive the failure on this thread, the JVM exits with status
				// 1.
				System.exit(1); // 退出JVM
			}
		}

	}

	/**
	 * Example: " JDBC " becomes "jdbc", null or empty becomes "none", and "file" throws
	 * IllegalArgumentException.
	 */
	private String formatLockMode(String mode) {
		if(StringUtils.isEmpty(mode)) return "none";
		String tm = mode.trim().toLowerCase();
		if(StringUtils.any(tm, "jdbc", "none")){
			return tm;
		}
		throw new IllegalArgumentException("Not supported lock mode:" + mode);
	}

	private String parseLockSql(String sqlFile) throws Exception {
		if(StringUtils.isEmpty(sqlFile))
			throw new IllegalArgumentException("The lock sql file is null.");
		String property = IOUtils.loadProperties(lockSqlFile).getProperty(KEY_LOCK);
		if (StringUtils.isEmpty(property)) {
			throw new Exception("Parse null lock sql.");
		}
		return property;
	}

	private Locker createLocker() throws Exception {
		Locker locker = null;
		if(StringUtils.isEmpty(lockMode) || "none".equals(lockMode)){
			locker = NonLocker.instance; // 默认不锁
		} else if("jdbc".equals(lockMode)) {
			String lockSql = parseLockSql(lockSqlFile);
			// The JNDI object is cast to DataSource, so a binding of another type throws
			// ClassCastException.
			DataSource source = (DataSource) new InitialContext().lookup(dataSourceJndi);
			locker = new JdbcLocker(source,lockSql,lockAcquireInterval);
		} else {
			throw new IllegalArgumentException("Unsupported lock mode:"+lockMode);
		}
		return locker;
	}
	
	@Override
	public String getLockState() {
		// With NonLocker this is always "Acquired"; with JdbcLocker it is null until the first
		// openLock or tryLock sets a state.
		return locker.lockState().name();
	}

	@Override
	public synchronized void suspendLock(int i) throws Exception {
		internalStop(); // 停止之前的并关闭锁
		locker.suspend(i); // 提示上锁等待
		startService(); // 同步或异步重新上锁启动
	}

}
