/*
 * Reads and writes store-provider XML: one provider-mappings block of type-to-class pairs, then
 * zero or more store-provider entries, each parsed and written by StoreProviderConfig. The file
 * constructor maps the DTD's public id to a classpath copy before parsing. Mappings and providers
 * can then be edited, each list under its own lock, and written back out with writeXml.
 */
package com.fensalor.mq.store;

import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class MQStoreConfig {

	final static String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN";

	final static String CONFIG_SYSTEM_ID = "http://www.fensalor.com/dtds/mqstore_1_0.dtd";
	
	final static String CONFIG_LOCAL_ID = "com/fensalor/mq/store/mqstore_1_0.dtd";

	private List<StoreProviderConfig> providers = new LinkedList<StoreProviderConfig>();
	
	private Properties mappings;

	public MQStoreConfig(File config) throws ScanException, IOException {
		mappings = new Properties();
		Resolver resolver = new Resolver();
		// Maps the public id to the DTD on the classpath, loaded with this class's loader, so
		// parsing does not need the system id's URL.
		resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, this.getClass().getClassLoader());
		XmlReader reader = XmlReader.open(config, resolver);
		try {
			readXml(reader);
		} finally {
			// Closes the reader whether readXml finishes or throws.
			reader.close();
		}
	}
	
	public Properties getMapping() {
		// Returns a copy, so changes the caller makes do not reach the mappings held here.
		return (Properties)mappings.clone();
	}

	public void readXml(XmlReader reader) throws IOException, ScanException {
		reader.takeStart("store-providers");
		readMapping(reader);
		// The mapping block must come before the providers; providers are read as long as the next
		// element is store-provider.
		while (reader.atStart("store-provider"))
			addProviderConfig(new StoreProviderConfig(reader));
		reader.takeEnd("store-providers");
	}
	
	public void readMapping(XmlReader reader) throws IOException,ScanException {
		reader.takeStart("provider-mappings");
		while(reader.atStart("mapping")) {
			// atStart only checks the tag; this consumes it so the attributes after it can be
			// read.
			reader.takeStart();
			String type = reader.takeAttribute("type");
			String cls = reader.takeAttribute("class");
			// A repeated type overwrites the earlier one: two mappings of type "a", with classes X
			// and then Y, leave "a" mapped to Y.
			mappings.put(type, cls);
			reader.takeEnd();
		}
		reader.takeEnd("provider-mappings");
	}
	
	public void writeMapping(XmlWriter writer) throws IOException{
		writer.writeln("<provider-mappings>");
		writer.indentPlus();
		// Properties is a hash table, so mappings may be written in a different order than they
		// were read.
		for (Object key : mappings.keySet()) {
			String cls = mappings.getProperty(key.toString());
			writer.write("<mapping");
			writer.writeAttribute("type", key.toString());
			writer.writeAttribute("class", cls);
			writer.writeln("/>");
		}
		writer.indentMinus();
		writer.writeln("</provider-mappings>");
	}

	public void addProviderConfig(StoreProviderConfig config) {
		synchronized(providers){providers.add(config);}
	}
	
	/**
	 * Creates an empty configuration with no mappings and no providers.
	 */
	public MQStoreConfig() throws IOException, ScanException {
		mappings = new Properties();
	}
	
	public void writeXml(XmlWriter writer) throws IOException {
		// The same public id that the file constructor maps to the local DTD, so written files can
		// be read back.
		writer.writeDocType("store-providers", CONFIG_PUBLIC_ID, CONFIG_SYSTEM_ID);
		writer.writeln();
		writer.writeStartTag("store-providers");
		writeMapping(writer);
		for (StoreProviderConfig pc : providers)
			pc.writeXml(writer);
		writer.writeEndTag("store-providers");
	}
	
	public List<StoreProviderConfig> getProviders() {
		// Returns the list held here, not a copy, so changes made through it change this config.
		return providers;
	}
	
	public void addProviderType(String providerType, String className) throws Exception{
		// A type that is already present is rejected and leaves the mapping unchanged.
		if(mappings.containsKey(providerType))
			throw new Exception("Type " + providerType + " already exists");
		synchronized(mappings) {
			mappings.put(providerType, className);
		}
	}
	
	public String removeProviderType(String providerType) {
		synchronized(mappings) {
			// Returns the class that was mapped, or null if the type was not present.
			return (String)mappings.remove(providerType);
		}
	}
	
	public StoreProviderConfig removeProviderConfig(String providerConfigName) throws Exception {
		synchronized(providers){
			Iterator<StoreProviderConfig> it = providers.iterator();
			while(it.hasNext()) {
				StoreProviderConfig cfg = it.next();
				if(cfg.getName().equals(providerConfigName)) {
					// Returns right after the removal, so the iterator is never advanced over the
					// changed list, which would throw ConcurrentModificationException. Only the
					// first provider with a matching name is removed.
					providers.remove(cfg);
					return cfg;
				}
			}
		}
		// Reached only when no provider has the given name.
		throw new Exception("Provider Config "+providerConfigName+" not found");
	}

	/**
	 * Returns the first provider with a matching name, or null; unlike removeProviderConfig, a
	 * missing name does not throw.
	 */
	public StoreProviderConfig viewMQStoreProvider(String providerConfigName) {
		synchronized(providers){
			Iterator<StoreProviderConfig> it = providers.iterator();
			while(it.hasNext()) {
				StoreProviderConfig cfg = it.next();
				if(cfg.getName().equals(providerConfigName)) {
					return cfg;
				}
			}
		}
		return null;
	}
}
