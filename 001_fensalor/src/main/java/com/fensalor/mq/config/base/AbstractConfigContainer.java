/*
 * Keeps configuration objects grouped by type and then by name, both in insertion order, and
 * converts them to and from an XML file through JAXB. Subclasses expose a flat list for JAXB;
 * save() copies the map into that list before marshalling, and parse() unmarshals a fresh instance
 * of the runtime class, takes its list and rebuilds the map from it. Public read methods hand out
 * new maps, so callers can change them without touching the container, though the config objects
 * inside are shared.
 */
package com.fensalor.mq.config.base;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public abstract class AbstractConfigContainer<C extends BaseConfig> {
	protected Map<Object ,Map<String, C>>	mConfigs;

	protected AbstractConfigContainer() {
		mConfigs = new LinkedHashMap<Object, Map<String,C>>();
	}

	public synchronized void addConfig(C cfg) {
		if(!mConfigs.containsKey(cfg.getType()))
			mConfigs.put(cfg.getType(), new LinkedHashMap<String, C>());
		
		Map<String ,C> mRes = mConfigs.get(cfg.getType());
		
		// A second config with an existing type and name is merged into the stored one rather than
		// replacing it; mergeToMe throws IllegalArgumentException when they cannot be merged.
		if(mRes.containsKey(cfg.getName()))
			mRes.get(cfg.getName()).mergeToMe(cfg);
		else
			mRes.put(cfg.getName(), cfg);
	}
	
	public synchronized C removeConfig(C cfg) {
		Map<String ,C> mRes = mConfigs.get(cfg.getType());
		
		// Returns null when the type is unknown or the name is absent; removing the last name
		// leaves an empty map for that type.
		return mRes == null? null : mRes.remove(cfg.getName());
	}
	
	public synchronized Map<String, C> removeConfig(Object type) {
		return mConfigs.remove(type);
	}
	
	public synchronized C removeConfig(Object type, String name) {
		Map<String ,C> mRes = mConfigs.get(type);
		
		return mRes == null? null: mRes.remove(name);
	}
	
	public synchronized Map<Object ,Map<String ,C>> getConfigs() {	
		Map<Object ,Map<String ,C>> mResources = new LinkedHashMap<Object ,Map<String,C>>();
		for(Object type : mConfigs.keySet()){
			mResources.put(type, getConfigs(type));
		}
		
		return mResources;
	}
	
	public synchronized Map<String, C> getConfigs(Object type) {
		if(mConfigs.containsKey(type)){
			return new LinkedHashMap<String ,C>(mConfigs.get(type));
		}
		
		return new LinkedHashMap<String ,C>();
	}
	
	public synchronized  C getConfig(Object type, String name) {
		return getConfigs(type).get(name);
	}
	
	public synchronized boolean containsConfig(Object type, String name) {
		if(mConfigs.containsKey(type)) {
			Map<String , C> mRes = mConfigs.get(type);
			return mRes.containsKey(name);
		}
		return false;
	}
	
	public synchronized void save(File resCfgFile) throws Exception {
		save(resCfgFile, this.getClass());
	}
	
	public void parse(File resCfgFile) throws Exception {
		try {
			AbstractConfigContainer<C> cfg = (AbstractConfigContainer<C>) JAXBContext.newInstance(this.getClass())
					.createUnmarshaller().unmarshal(resCfgFile);
			
			// The parsed map replaces, rather than merges with, whatever the container held
			// before.
			this.setResourceConfigs(cfg.getResourceConfigs());
			this.mConfigs = list2Map(this.getResourceConfigs());
		} catch (Exception e) {
			throw new Exception("Error occured when parse mq resource config from file:"
					+ resCfgFile.getAbsolutePath(), e);
		}
	}

	protected Map<Object ,Map<String, C>> list2Map(List<C> configs) {
		Map<Object, Map<String, C>> res = new LinkedHashMap<Object ,Map<String,C>>();
		for(C config : configs){
			Map<String, C> nameMap = res.get(config.getType());
			
			if(nameMap == null) {
				nameMap = new LinkedHashMap<String ,C>();
				res.put(config.getType(), nameMap);
			}
			
			// Unlike addConfig, a repeated type and name in the list overwrites the earlier entry
			// instead of merging it.
			nameMap.put(config.getName(), config);
		}
		
		return res;
	}
	
	private List<C> map2List(Map<Object, Map<String, C>> configs) {
		List<C> res = new ArrayList<C>();
		for(Map<String, C> sub : configs.values()) {
			for(C con : sub.values()) {
				res.add(con);
			}
		}
		return res;
	}

	protected abstract List<C> getResourceConfigs();

	protected abstract void setResourceConfigs(List<C> cfgs);

	private void save(File resCfgFile, Class<? extends AbstractConfigContainer> clazz)
			throws Exception {
		try {
			// The map is the working copy, so the list must be refreshed from it before JAXB
			// marshals this object.
			setResourceConfigs(map2List(mConfigs));
			Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(this, resCfgFile);
		} catch (Exception e) {
			throw new Exception("Error occured when save mq resource config from file:"
					+ resCfgFile.getAbsolutePath(), e);
		}
	}
}
