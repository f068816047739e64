package com.fensalor.mq.file.server;

import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.file.MQFileResourceConfigContainer;
import com.fensalor.mq.config.file.PoolType;
import com.fensalor.mq.resource.ResourceManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds file pool configs parsed from config/mq_file.xml and registers or unregisters their
 * MBeans.
 */
public class FileResourceRegistry {

    private static final String MQ_FILE_CONFIG_FILE = "config/mq_file.xml";

    private static final String TMP_FIlE_CONFIG_FILE = "config/mq_file.tmp";

    private final MQFileResourceConfigContainer cfg = new MQFileResourceConfigContainer();

    private final File cfgFile = Config.getFile(MQ_FILE_CONFIG_FILE);

    private final File tmpFile = Config.getFile(TMP_FIlE_CONFIG_FILE);

    private final FileManagedResourceFactory fc = new FileManagedResourceFactory(ResourceManager.getInstance());

    private final MQServer server = MQServer.getInstance();

    FileResourceRegistry() {
    }

    /**
     * Load the configuration from mq config file.
     * 
     * @throws Exception
     */
    void load() throws Exception {
        // A missing file or a directory at that path is an error rather than an empty
        // configuration.
        if (cfgFile.exists() && cfgFile.isFile()) {
            cfg.parse(cfgFile);
        } else {
            throw new IllegalArgumentException("Failed to find the mq-file-config file:" + cfgFile.getAbsolutePath());
        }
    }

    /**
     * Add a new configuration.
     * 
     * @param config The file pool configuration
     */
    void addConfig(FilePoolConfig config) {
        cfg.addConfig(config);
    }

    /**
     * Get the configurations of the given pool type
     * 
     * @param type The pool type
     * @return The file pool configurations
     */
    public List<FilePoolConfig> getConfig(PoolType type) {
        List<FilePoolConfig> configs = getConfigs();
        List<FilePoolConfig> list = new ArrayList<FilePoolConfig>();

        for (FilePoolConfig config : configs) {
            if (config.getPoolType().equals(type)) {
                list.add(config);
            }
        }
        return list;
    }

    /**
     * Get the file pool counts
     * 
     * @param type The pool type
     * @return The pool counts
     */
    public int getFilePoolCount(PoolType type) {
        return getConfig(type).size();
    }

    /**
     * Get the configuration with the given file pool name.
     * 
     * @param type The config pool type
     * @param name The file pool name
     * @return The configuration
     */
    public FilePoolConfig getConfig(PoolType type, String name) {
        // Matches on both pool type and name; null means no match.
        for (FilePoolConfig config : getConfigs()) {
            if (config.getPoolType().equals(type) && config.getName().equals(name)) {
                return config;
            }
        }

        return null;
    }

    /**
     * Get all configurations
     * 
     * @return The list of configurations
     */
    public synchronized List<FilePoolConfig> getConfigs() {
        // Returns a new list on each call, so callers may change it without touching the
        // container.
        List<FilePoolConfig> list = new LinkedList<FilePoolConfig>();
        for (Map<String, FilePoolConfig> map : cfg.getConfigs().values()) {
            list.addAll(map.values());
        }
        return list;
    }

    /**
     * Remove the configuration.
     * 
     * @param config The file pool configuration
     * @return True if removed or false
     */
    synchronized boolean removeConfig(FilePoolConfig config) {
        return (cfg.removeConfig(config) != null);
    }

    /**
     * Save the configuration to file.
     * 
     * @return True if save successfully.
     * @throws Exception
     */
    synchronized boolean save() throws Exception {
        // Writes to the temporary file first so a failed write leaves the existing config file in
        // place.
        cfg.save(tmpFile);
        // Returns false if the temporary file cannot replace the config file, which then stays.
        try {
            Files.move(tmpFile.toPath(), cfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Register the MBean for the FilePoolConfig configure.
    void registerMBean() throws Exception {
        // Registers one MBean per config across every group in the container; an exception stops
        // the loop and leaves earlier MBeans registered.
        for (Map<String, FilePoolConfig> map : cfg.getConfigs().values()) {
            for (FilePoolConfig config : map.values()) {
                fc.registerMBean(config);
            }
        }
    }

    // Unregister the MBean for the FilePoolConfig configure.
    void unregisterMBean() throws Exception {
        for (Map<String, FilePoolConfig> map : cfg.getConfigs().values()) {
            for (FilePoolConfig config : map.values()) {
                // Configs whose MBean was never registered are skipped rather than failing.
                server.getMQMicroContainer().unregisterMBeanIfPresent(config.getObjectName());
            }
        }
    }

}
