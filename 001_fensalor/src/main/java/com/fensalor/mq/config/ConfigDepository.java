/*
 * Holds the MQ service and resource configuration read from files under the config directory and
 * writes resource changes back to disk. parse() must run before the getters return file content:
 * it reads the service file, then the resource file, and stops at the first failure. Each resource
 * edit changes the in-memory container and rewrites the resource file while holding the
 * container's monitor, so concurrent edits and saves take turns. registerMQService() walks the
 * parsed services and registers each one through the service container.
 */
package com.fensalor.mq.config;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceConfigContainer;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.config.service.MQServiceConfig;
import com.fensalor.mq.config.service.ServiceConfigContainer;
import com.fensalor.server.Config;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.management.MBeanServer;

public class ConfigDepository {
    public static final String      MQ_SERVICE_CONFIG_FILE     = "config/mq_service.xml";
    public static final String		TMP_SERVICE_CONFIG_FILE	   = "config/mq_service.tmp";

    private static final String     MQ_RESOURCE_CONFIG_FILE    = "config/mq_resource.xml";
    private static final String     TMP_RESOURCE_CONFIG_FILE   = "config/mq_resource.tmp";

    private static final String     MQ_SECURITY_CONFIG_FILE    = "config/mq_security.xml";
    private static final String     TMP_SECURITY_CONFIG_FILE   = "config/mq_security.tmp";

    private ResourceConfigContainer resourceCfg;
    private ServiceConfigContainer  serviceConfig;

    /**
     * Resolved once in the constructor; every save moves the temporary file onto this path.
     */
    private final File              resourceCfgFile;

    private final Logger            log;

    /**
     * Creates empty resource and service containers; parse fills them from the config files.
     */
    public ConfigDepository(final Logger log) {
    	this.resourceCfgFile = Config.getFile(MQ_RESOURCE_CONFIG_FILE);
        this.log = log;
        resourceCfg = new ResourceConfigContainer();
        serviceConfig = new ServiceConfigContainer(ManagementFactory.getPlatformMBeanServer());
    }

    public void parse() throws Exception {
        // Service file first: if it is missing or cannot be parsed, the exception propagates and
        // the resource file is not read.
        parseMQServiceConfig(MQ_SERVICE_CONFIG_FILE);
        parseMQResourceConfig(MQ_RESOURCE_CONFIG_FILE);
    }

    /**
     * Writes to a temporary file first, then moves the temporary one over the real file. If the
     * move fails, the real file stays; false is returned and a warning is logged.
     */
    public boolean saveMQResourceConfig() throws Exception {
        File tfile = Config.getFile(TMP_RESOURCE_CONFIG_FILE);
        // If writing the temporary file throws, the exception propagates before the move, so the
        // real file is untouched.
        resourceCfg.save(tfile);
        
        boolean result = true;
        try {
            // REPLACE_EXISTING lets the move overwrite the current file instead of failing because
            // it already exists.
            Files.move(tfile.toPath(), resourceCfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            result = false;
        }
        if(!result) {
        	log.warning("can not re-write the mq-security configuration file.");
        }
        return result;
    }
    
    public boolean saveMQServiceConfig() throws Exception {
    	// The service container has no JAXB form; its parsers write each service file back in the
    	// format they read it in.
    	serviceConfig.saveConfig();
    	// Returns true whenever saveConfig returns; its failures surface only as exceptions.
    	return true;
    }

    public void registerMQService(MBeanServer mbs) throws Exception {
    	// Iterates the map from getMQServices; the first service that fails to register ends the
    	// loop by rethrowing, and services registered before it stay registered.
    	Map<Object, Map<String , MQServiceConfig>> services = this.getMQServices();
    	for(Map<String , MQServiceConfig> s : services.values()) {
    		for(MQServiceConfig c : s.values()) {
    			try {
    				this.serviceConfig.registerMQService(c);
    			}catch(Exception e) {
    				throw e;
    			}
    		}
    	}
    }

    private void parseMQServiceConfig(String file) throws Exception {
        File cfgFile = Config.getFile(file);
        // A missing path or a directory fails fast with IllegalArgumentException before the parser
        // is called.
        if (!cfgFile.exists() || !cfgFile.isFile()) {
            throw new IllegalArgumentException(
                    "Failed to find the mq-resource-config file:" + cfgFile.getAbsolutePath());
        }

        serviceConfig.parse(cfgFile);
    }

    private void parseMQResourceConfig(String file) throws Exception {
        File cfgFile = Config.getFile(file);
        if (!cfgFile.exists() || !cfgFile.isFile()) {
            throw new IllegalArgumentException(
                    "Failed to find the mq-resource-config file:" + cfgFile.getAbsolutePath());
        }

        resourceCfg.parse(cfgFile);
    }

    public void addResource(ResourceConfig res) throws Exception {
        // Locking the container keeps the change and its file rewrite together, so another edit
        // cannot interleave between them.
        synchronized (resourceCfg) {
            resourceCfg.addConfig(res);
            // The save result is not checked here: if the file move fails, the change stays in
            // memory and only a warning is logged.
            saveMQResourceConfig();
        }
    }

    public void removeResource(ResourceConfig res) throws Exception {
        synchronized (resourceCfg) {
            resourceCfg.removeConfig(res);
            saveMQResourceConfig();
        }
    }

    public void removeResources(ResourceType type) throws Exception {
        synchronized (resourceCfg) {
            // Drops every resource of the given type, then rewrites the file.
            resourceCfg.removeConfig(type);
            saveMQResourceConfig();
        }
    }

    public void removeResource(ResourceType type, String name) throws Exception {
        synchronized (resourceCfg) {
            resourceCfg.removeConfig(type, name);
            saveMQResourceConfig();
        }
    }

    public Map<Object, Map<String, ResourceConfig>> getResources() {
        synchronized (resourceCfg) {
            return resourceCfg.getConfigs();
        }
    }
    
    public Map<Object, Map<String, MQServiceConfig>> getMQServices() {
    	synchronized(serviceConfig) {
    		return serviceConfig.getConfigs();
    	}
    }

    public Map<String, ResourceConfig> getResources(ResourceType type) {
        synchronized (resourceCfg) {
            return resourceCfg.getConfigs(type);
        }
    }

    public ResourceConfig getResource(ResourceType type, String name) {
        synchronized (resourceCfg) {
            return resourceCfg.getConfig(type, name);
        }
    }
}
