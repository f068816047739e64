/*
 * Manages the record persistence providers, keyed by type name, together with the configuration
 * file they are built from, and owns the repository manager. Starting the service parses that file
 * and registers a BDB or DBM provider when each is configured, plus the non-persistent provider
 * under the policy default key. createPersistentAdapter looks up a provider by type and delegates
 * to it. Providers can be added or removed at runtime through the MBean methods, which rewrite the
 * configuration file through a temporary file. Stopping closes all repositories, then all
 * providers.
 */
package com.fensalor.mq.record;

import com.fensalor.mq.config.base.ConfigChangedListener;
import com.fensalor.mq.config.record.BDBRecordStoreConfig;
import com.fensalor.mq.config.record.DBMRecordStoreConfig;
import com.fensalor.mq.config.record.RecordStoreConfig;
import com.fensalor.mq.config.record.RecordStoreConfigContainer;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.record.repository.persistent.PersistentAdapter;
import com.fensalor.mq.record.repository.provider.BDBPersistentProvider;
import com.fensalor.mq.record.repository.provider.DBMPersistentProvider;
import com.fensalor.mq.record.repository.provider.NonPersistentProvider;
import com.fensalor.mq.record.repository.provider.RecordPersistentProvider;
import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 代表一个BDB、JDBM持久Provider
 */
public class RecordStoreManager extends MQManager implements RecordStoreManagerMBean{
	
	private static final String MQ_RECORD_STORE_CONFIG_FILE = "config/mq_record_store.xml";
	private static final String TMP_ECORD_STORE_CONFIG_FILE = "config/mq_record_store.tmp";
	private static final String BDB = "BDB";
	private static final String DBM = "DBM";
	
	private final RecordStoreConfigContainer config = new RecordStoreConfigContainer();
	private final File configFile = Config.getFile(MQ_RECORD_STORE_CONFIG_FILE);
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed manager, or
	 * null before any is built.
	 */
	private static volatile RecordStoreManager instance;
	private final RecordRepositoryManager repositoryMgr = new RecordRepositoryManagerImpl();
	
	private final Map<String,RecordPersistentProvider> providers;
	
	public RecordStoreManager(){
		super("RecordStoreManager");
		this.providers = new HashMap<String,RecordPersistentProvider>();
		instance = this;
	}
	
	
	/**
	 * @return the instance
	 */
	public static RecordStoreManager getInstance() {
		return instance;
	}
	
	 
	public PersistentAdapter createPersistentAdapter(String persistentType,String storeName)
			throws Exception{
		 // Lookups and changes to providers all synchronize on the map itself.
		 synchronized (providers) {
			RecordPersistentProvider rpp = providers.get(persistentType);
			// Before startService runs, the map is empty, so every type fails here.
			if (rpp == null){
				throw new Exception("Unsupported record persistent type:"+persistentType);
			}else{
				
				return rpp.createPersistentAdapter(storeName);
			}
		}
	}
	
	
	/**
	 * @return the repositoryMgr
	 */
	public RecordRepositoryManager getRecordRepositoryManager() {
		return repositoryMgr;
	}

	private void parseConfig() throws Exception {
		// A missing path or a directory is rejected before parsing.
		if (!configFile.exists() || !configFile.isFile()) {
			throw new IllegalArgumentException("Failed to find the mq-record-store-config file:"
					+ configFile.getAbsolutePath());
		} 
		
		config.parse(configFile);
		
	}
	
	private boolean saveConfig() throws Exception{
		boolean success = false;
		// The temporary file lives under config beside the real one, and the move below replaces
		// configFile with it.
		File tmpFile = Config.getFile(TMP_ECORD_STORE_CONFIG_FILE);
		config.save(tmpFile);
		// Writes to a temporary file first so a failed save leaves the old file alone; the move
		// replaces it in one step, and failure is logged and returned, not thrown.
		try {
			Files.move(tmpFile.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			success = true;
		} catch (IOException e) {
			success = false;
		}
		if (!success) {
			this.log.warning("can not re-write the mq-record-store configuration file.");
		}
		return success;
	}
	
	@Override
	protected void startService() throws Exception {
		
		parseConfig();
		synchronized (providers) {
			// Clearing first means a restart rebuilds the providers from the freshly parsed
			// configuration.
			providers.clear();
			String type = BDB;
			// The type string is passed as both arguments, the same way addRecordStoreProvider and
			// removeRecordStoreProvider use a provider's name.
			BDBRecordStoreConfig bc = (BDBRecordStoreConfig) config.getConfig(type, type);
			if (bc != null){
				if (providers.containsKey(type)){
					throw new Exception("Dups bdb store provider.");
				}
				
				providers.put(type, new BDBPersistentProvider(bc.getCacheSize(), bc.isTxnWriteNoSync(), bc.getStoreDir()));
			}
			type = DBM;
			DBMRecordStoreConfig dbmc = (DBMRecordStoreConfig)config.getConfig(type, type);
			if (dbmc != null){
				if (providers.containsKey(type)){
					throw new Exception("Dups dbm store provider.");
				}
				providers.put(type, new DBMPersistentProvider(dbmc.getStoreDir()));
			}
			
			// Registered under "NON", the default persistent value of RecordRepositoryPolicy, so
			// createPersistentAdapter accepts that value once the service has started.
			providers.put(RecordRepositoryPolicy.DEF_PERSISTENT, NonPersistentProvider.INSTANCE);
		}		
	}

	@Override
	protected void stopService() throws Exception {
		// Repositories are closed before providers; the provider map is not cleared here, and
		// startService clears it on the next start.
		repositoryMgr.closeRepositories();
		synchronized (providers) {
			for (RecordPersistentProvider provider:providers.values()) {
				provider.close();
			}
		}
	}
	

	@Override
	protected ObjectName getObjectName(MBeanServer mbs, ObjectName name)
			throws Exception {
		return OBJECT_NAME;
	}
	class ConfigMonitor implements ConfigChangedListener{

		/**
		 * Save failures, including any Throwable, are logged rather than propagated to the caller
		 * of onChanged.
		 */
		public void onChanged() {
			try{
				saveConfig();
			}catch(Throwable ee){
				log.error("save mq record-store file failed ", ee);
			}
		}
		
	}

	/**
	 * @see com.fensalor.mq.record.RecordStoreManagerMBean#addRecordStoreProvider(com.fensalor.mq.config.record.RecordStoreConfig)
	 */
	public void addRecordStoreProvider(RecordStoreConfig rsc) throws Exception {
		synchronized (providers) {
			// Replacing a provider first closes and removes the old one, keeping its store
			// directory.
			this.config.removeConfig(rsc.getName(), rsc.getName());
			RecordPersistentProvider old = providers.remove(rsc.getName());
			if (old != null){
				old.close();
			}
			RecordPersistentProvider provider = null;
			// Any name other than "BDB" is treated as a DBM configuration, so a config of another
			// class fails the cast with ClassCastException.
			if (BDB.equals(rsc.getName())){
				BDBRecordStoreConfig bc = (BDBRecordStoreConfig) rsc;
				provider = new BDBPersistentProvider(bc.getCacheSize(), bc.isTxnWriteNoSync(), bc.getStoreDir());
			}else{
				DBMRecordStoreConfig bc = (DBMRecordStoreConfig) rsc;
				provider = new DBMPersistentProvider(bc.getStoreDir());
			}
			// The configuration is recorded and written to file before the new provider is put in
			// the map.
			this.config.addConfig(rsc);
			this.saveConfig();
			providers.put(rsc.getName(), provider);
		}
		
	}


	/**
	 * @see com.fensalor.mq.record.RecordStoreManagerMBean#removeRecordStoreProvider(java.lang.String)
	 */
	public boolean removeRecordStoreProvider(String providerName) throws Exception {
		synchronized (providers) {
			// The config is removed and the file rewritten, then the provider is closed and its
			// store directory deleted using the removed config's storeDir; the result is true only
			// when a config existed.
			RecordStoreConfig rc = this.config.removeConfig(providerName,providerName);
			saveConfig();
			RecordPersistentProvider rpp = providers.remove(providerName);
			if (rpp != null){
				rpp.close();
			}
			if (rc != null){
				FileUtil.removeDir(new File(rc.getStoreDir()));
			}
			return rc != null;
		}
	}


	/**
	 * @see com.fensalor.mq.record.RecordStoreManagerMBean#getReocrdStoreProvider(java.lang.String)
	 */
	public RecordStoreConfig getReocrdStoreProvider(String providerName) {
		return config.getConfig(providerName,providerName);
	}


	/**
	 * @see com.fensalor.mq.record.RecordStoreManagerMBean#getReocrdStoreProviders()
	 */
	public List<RecordStoreConfig> getReocrdStoreProviders() {
		// BDB configs are listed before DBM ones; configs under other types are not included.
		List<RecordStoreConfig> configs = new ArrayList<RecordStoreConfig>();
		configs.addAll(config.getConfigs(BDB).values());
		configs.addAll(config.getConfigs(DBM).values());
		return configs;
	}
}
