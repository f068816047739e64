/*
 * Keeps the broker's named network linkers, each an activator or an acceptor built from an entry
 * in config/mq_linker.xml. startService parses that file, registers a listener with the
 * ConfigManager MBean, creates one linker per configuration and only then starts them all.
 * stopService stops the linkers, unregisters their MBeans and cancels the listener.
 * createLinkerInternal records each new configuration and notifies the listener, whose onChanged
 * callback saves the configuration back to disk. The linkers map is shared state, guarded by the
 * instance lock in most methods and by the map's own lock in getActiveConnectionCount.
 */
package com.fensalor.mq.net;

import com.fensalor.mq.config.base.ConfigChangedListener;
import com.fensalor.mq.config.base.ConfigChangedListenerRegistration;
import com.fensalor.mq.config.base.ConfigManager;
import com.fensalor.mq.config.base.ConfigManagerMBean;
import com.fensalor.mq.config.linker.LinkAcceptorConfig;
import com.fensalor.mq.config.linker.LinkActivatorConfig;
import com.fensalor.mq.config.linker.LinkerConfig;
import com.fensalor.mq.config.linker.LinkerConfigContainer;
import com.fensalor.mq.config.linker.LinkerType;
import com.fensalor.mq.container.MQMicroContainer;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.net.linker.LinkAcceptor;
import com.fensalor.mq.net.linker.LinkActivator;
import com.fensalor.mq.net.linker.Linker;
import com.fensalor.server.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LinkerManager extends MQManager implements LinkerManagerMBean{
	/**
	 * Keyed by linker name; createLinkerInternal rejects a name that is already present.
	 */
	private final Map<String, Linker<?>> linkers;
	private final LinkerConfigContainer linkerCfg;
	private final File linkerCfgFile;
	private static final String MQ_LINKER_CONFIG_FILE = "config/mq_linker.xml";
	private static final String TMP_LINKER_CONFIG_FILE = "config/mq_linker.tmp";
	
	private static LinkerManager instance;
	private ConfigChangedListenerRegistration listener;
	private ConfigManager configMgr;
	
	/**
	 * Catches every Throwable, so a failed save is only logged and never propagates out of
	 * onChanged.
	 */
	class MQLinkerConfigChangedListener implements ConfigChangedListener{
		@Override
		public void onChanged() {
			try {
				saveMQLinkerConfig();
			} catch (Throwable e) {
				log.error("save mq linker file failed ", e);
			}
		}
	}
	
	@Override
	public int getActiveConnectionCount(){
		int n = 0;		
		// Locks the map itself rather than this, so it can run alongside the synchronized methods.
		// Null entries and closed linkers are not counted.
		synchronized(linkers){
			for(String name : linkers.keySet()){
				Linker<?> link = linkers.get(name);
				if(link != null && link.isOpened()){
					n++;
				}
			}
		}
		return n;
	}
	
	/**
	 * Writes to a temporary file first, then moves it over the real file. If the move fails the
	 * real file stays and false is returned.
	 */
	private boolean saveMQLinkerConfig() throws Exception {
		// Errors from linkerCfg.save propagate to the caller; only a failed move is turned into a
		// false return.
		File file = Config.getFile(TMP_LINKER_CONFIG_FILE);
		this.linkerCfg.save(file);
		boolean ret = true;
		try {
			Files.move(file.toPath(), linkerCfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			ret = false;
		}
		if(!ret){
			log.warning("can not re-write the mq-linker configuration file.");
		}
		return ret;
	}	
	
	private void parseMQLinkerConfig() throws Exception {		
		// A missing or non-regular file aborts startService before any listener is registered or
		// any linker is created.
		if(this.linkerCfgFile.exists() && this.linkerCfgFile.isFile()){
			this.linkerCfg.parse(this.linkerCfgFile);
		}else{
			throw new IllegalArgumentException("Failed to find the mq-linker-config file:"+this.linkerCfgFile.getAbsolutePath());
		}
	}
	
	public static LinkerManager getInstance() {
		return instance;
	}
	
	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
		return OBJECT_NAME;
	}

	public LinkerManager() {
		super("LinkerManager");
		this.linkers = new HashMap<String, Linker<?>>();
		this.linkerCfg = new LinkerConfigContainer();
		this.linkerCfgFile = Config.getFile(MQ_LINKER_CONFIG_FILE);
		instance = this;
	}
	
	@Override
	protected void startService() throws Exception {
		// Cleared first so that a restart does not collide with names from an earlier run in
		// createLinkerInternal's duplicate check.
		linkers.clear();

		parseMQLinkerConfig();

		configMgr = getMQMicroContainer().getMBeanInterface(ConfigManagerMBean.OBJECT_NAME, ConfigManager.class);		
		// Must happen before creation: createLinkerInternal dereferences listener and would throw
		// a NullPointerException otherwise.
		listener = configMgr.registerConfigChangedListener(new MQLinkerConfigChangedListener());
		
		//first do creation
		Iterator<Map<String, LinkerConfig>> it = linkerCfg.getConfigs().values().iterator();
		while(it.hasNext()){
			Map<String, LinkerConfig> cfgs = it.next();
			for(LinkerConfig cfg : cfgs.values()){
				Linker<?> linker = this.createLinkerInternal(cfg);
				linkers.put(linker.getName(), linker);
			}
		}
		//then do start
		Iterator<String> keyIt = linkers.keySet().iterator();
		while(keyIt.hasNext()){
			this.startLinker(keyIt.next());
		}
	}

	@Override
	protected void stopService() throws Exception {
		// Stops every linker before unregistering any MBean; the listener field is kept after
		// cancel.
		Iterator<String> keyIt = linkers.keySet().iterator();
		while(keyIt.hasNext()){
			String linkerName = keyIt.next();
			this.stopLinker(linkerName);
		}
		MQMicroContainer mc = getMQMicroContainer();
		for(Linker<?> linker : linkers.values()){
			mc.unregisterMBeanIfPresent(linker.getObjectName());
		}
		this.linkers.clear();

		// The null checks cover a start that failed before the ConfigManager lookup or before
		// listener registration.
		if(this.listener != null && this.configMgr != null){
			this.configMgr.cancel(this.listener);
		}
	}
	
	public synchronized <T extends LinkerConfig>
	Linker<T> createLinkerInternal(T lc) throws Exception {
		// Order: validate, reject a duplicate name, add the configuration and fire the save, then
		// build the linker, register its MBean unless one exists under that name, attach the
		// listener to its object name and index it by name. The unchecked casts rely on the linker
		// type matching the configuration class.
		lc.validate();
		if(this.linkers.containsKey(lc.getName())){
			throw new IllegalArgumentException("Dups linker name:"+lc.getName());
		}
		this.linkerCfg.addConfig(lc);
		this.listener.triggerChanged(true); //save mq_linker.xml
		
		ObjectName objName = lc.getObjectName();
		LinkerType lt = lc.getLinkerType();
		if(lt.equals(LinkerType.LinkActivator)){
			LinkActivator activator = new LinkActivator((LinkActivatorConfig)lc);
			getMQMicroContainer().registerMBeanIfAbsent(activator, objName);
			this.listener.addConfigChangedListener(objName);
			linkers.put(activator.getName(), activator);
			return (Linker<T>)activator;
		}else if(lt.equals(LinkerType.LinkAcceptor)){
			LinkAcceptor acceptor = new LinkAcceptor((LinkAcceptorConfig)lc);
			getMQMicroContainer().registerMBeanIfAbsent(acceptor, objName);
			this.listener.addConfigChangedListener(objName);
			linkers.put(acceptor.getName(), acceptor);
			return (Linker<T>)acceptor;
		}
		throw new Exception("Unsupported linker type:" + lc.getType());
	}

	@Override
	public synchronized boolean containsLinker(String name){
		return this.linkers.containsKey(name);
	}
	
	/**
	 * Delegates to the linker's remove and leaves the map alone; the entry is dropped only through
	 * removeLinkerReference.
	 */
	@Override
	public synchronized boolean removeLinker(String name) throws Exception {
		Linker<?> linker = linkers.get(name);
		if(linker != null){
			linker.remove();
			return true;
		}
		return false;
	}
	
	/**
	 * Not synchronized, unlike the other map accessors.
	 */
	public Linker<?> removeLinkerReference(String name) {
		return this.linkers.remove(name);
	}

	/**
	 * listener may be null when this runs before startService or after a failed start. The MBean
	 * is unregistered either way, and the return value tells whether the container held the
	 * configuration.
	 */
	public boolean removeLinkerConfig(LinkerConfig cfg) throws Exception {
		boolean ret = this.linkerCfg.removeConfig(cfg) != null;
		if(listener != null){
			this.listener.triggerChanged(false);
			this.listener.removeConfigChangedListener(cfg.getObjectName());			
		}
		getMQMicroContainer().unregisterMBeanIfPresent(cfg.getObjectName());
		return ret;
	}
	
	@Override
	public synchronized boolean startLinker(String name) throws Exception {
		Linker<?> linker = linkers.get(name);
		if(linker != null){
			linker.start();
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean stopLinker(String name) {
		Linker<?> linker = linkers.get(name);
		if(linker != null){
			linker.stop();
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized void clear() throws Exception {
		// Iterates over a copy so that removal may change the map during the loop.
		for(Linker<?> linker : new ArrayList<Linker<?>>(linkers.values())){
			this.removeLinker(linker.getName());
		}
	}
	
	@Override
	public synchronized LinkerConfig getLinkerConfig(String name){
		Linker<?> linker = linkers.get(name);
		return (linker != null ? linker.getConfig() : null);
	}
	
	public synchronized Linker<?> getLinker(String name){
		return linkers.get(name);
	}
	
	/**
	 * Built from the live linkers, not from linkerCfg, so configurations without a linker are not
	 * listed.
	 */
	@Override
	public synchronized List<LinkerConfig> getLinkerConfigs() {
		List<LinkerConfig> cfgList = new ArrayList<LinkerConfig>();
		for(Iterator<Linker<?>> it = linkers.values().iterator(); it.hasNext();){
			cfgList.add(it.next().getConfig());
		}
		return cfgList;
	}
	
	@Override
	public synchronized List<LinkerConfig> getLinkerConfigs(LinkerType lt){
		List<LinkerConfig> cfgList = new ArrayList<LinkerConfig>();
		for(Iterator<Linker<?>> it = linkers.values().iterator(); it.hasNext();){
			Linker<?> linker = it.next();
			if(linker.getLinkerType().equals(lt)){
				cfgList.add(linker.getConfig());
			}
		}
		return cfgList;
	}

	/**
	 * Returns only the MBean name under which the new linker was registered.
	 */
	@Override
	public ObjectName createLinker(LinkerConfig lc) throws Exception{
		return createLinkerInternal(lc).getObjectName();
	}
}
