/*
 * Manages the configured processers as a service exposed through a management bean and backed by
 * an XML config file. startService parses the file, builds one processer per Processer entry and
 * then starts them all; stopService stops them. Add and remove calls update the in-memory config,
 * rewrite the file through saveConfig and change the processer map. Start, stop and query calls
 * act on processers already in the map. Every method that reads or changes the map after
 * construction synchronizes on it.
 */
package com.fensalor.mq.processer;

import com.fensalor.mq.config.processer.ProcesserConfig;
import com.fensalor.mq.config.processer.ProcesserConfigContainer;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.Config;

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

public final class ProcesserManager extends MQManager
                implements ProcesserManagerMBean{

    private static final String MQ_CONFIG_FILE = "config/mq_processer.xml";
    private static final String TMP_CONFIG_FILE = "config/mq_processer.tmp";
    private final ProcesserConfigContainer config;
    private final File configFile;
    private final MQServer server;
    private final Map<String,Processer> processers;

    /**
     * Set in the constructor, so getInstance returns the most recently constructed manager, or
     * null before one exists.
     */
    private static volatile ProcesserManager instance;

    public ProcesserManager() {
        super("ProcesserManager");
        config = new ProcesserConfigContainer();
        processers = new HashMap<String,Processer>();
        configFile = Config.getFile(MQ_CONFIG_FILE);
        server = MQServer.getInstance();
        instance = this;
    }

    public static ProcesserManager getInstance() {
        return instance;
    }

    protected ObjectName getObjectName(MBeanServer ms, ObjectName objName)
        throws Exception {
        return ProcesserManagerMBean.OBJECT_NAME;
    }

    private void parseConfig() throws Exception {
        // A missing file, or a path that is a directory, fails startService before the map is
        // touched.
        if ( configFile.exists() && configFile.isFile()) {
            config.parse(configFile);
        }else
            throw new IllegalArgumentException("Failed to find the " +
                "mq-processer configuration file:"+configFile.getAbsolutePath());
    }

    /**
     * The config is written to a temp file first, so a failed save leaves the existing file in
     * place. The temp file then replaces it in one move; if the move fails the existing file stays.
     */
    private boolean saveConfig() throws Exception {
        // save as tmp file
        File saf = Config.getFile(TMP_CONFIG_FILE);
        config.save(saf);
        boolean flag = true;
        try {
            // A failed move returns false instead of throwing; addProcesser and removeProcesser do
            // not check the result, so their in-memory changes stand either way.
            Files.move(saf.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            flag = false;
        }
        if ( !flag)
            log.warning("can not re-write the mq-process configuration file.");
        return flag;
    }

    protected void startService() throws Exception {
        // 1.parse configuration
        parseConfig();
        synchronized(processers) { 
            // The map is rebuilt from the parsed file on each start.
            processers.clear();
            Map<String,ProcesserConfig> processerConfigs = config.getConfigs("Processer");
            for ( ProcesserConfig pc : processerConfigs.values()) {
                String process = pc.getProcess();
                if ( "redirect".equals(process)) {
                    // Every entry is created before any is started, so an unsupported process
                    // fails with nothing started.
                    Processer rp = ProcesserFactory.createProcesser(server,pc);
                    processers.put(pc.getName(),rp);
                }else
                    throw new Exception("Unsupported process:"+process);
            }
            // 2.start processer thread
            for ( Processer pp : processers.values())
                pp.start();
        }
    }
    protected void stopService() throws Exception {
        // Stopped processers stay in the map, so startProcesser can start them again.
        synchronized(processers) {
            for ( Processer pp : processers.values())
                pp.stop();
         }
    }

    public void addProcesser(String pName, String process, String targetQName) throws Exception  {
        ProcesserConfig rpc = new ProcesserConfig(pName, process, targetQName);
        addProcesser(rpc);
    }
    public void addProcesser(ProcesserConfig rpc) throws Exception {
        // The config is validated and the processer is created before the config changes, so a
        // duplicate name or unsupported process leaves the file untouched.
        rpc.validate();
        synchronized(processers) {
            String name = rpc.getName();
            if ( processers.containsKey(name))
                throw new Exception("Dups processer name:"+name);
            Processer rp = ProcesserFactory.createProcesser(server, rpc);
            // modify processer config
            config.addConfig(rpc);
            saveConfig();
            // The new processer is stored without being started; startProcesser must be called for
            // it to run.
            processers.put(name,rp);
        }
     }

    public ProcesserConfig getProcesser(String pName) {
        synchronized(processers) {
            Processer rp = processers.get(pName);
            return rp!=null?rp.getProcesserConfig():null;
        }
    }

    public List<ProcesserConfig> getProcessers() {
        List<ProcesserConfig> cfgs = new ArrayList<ProcesserConfig>();
        synchronized(processers) {
            for ( Processer rp : processers.values()) {
                cfgs.add(rp.getProcesserConfig());
            }
        }
        return cfgs;
    }

    public boolean removeProcesser(String pName) throws Exception {
        synchronized(processers) {
            // stop process if necessarily
            this.stopProcesser(pName);
            // modify processer config
            config.removeConfig("Processer",pName);
            saveConfig();
            return processers.remove(pName)!=null;
        }
    }

    public boolean startProcesser(String pName) throws Exception {
        synchronized(processers) {
            Processer rp = processers.get(pName);
            if ( rp!=null){
                // Returns true whenever the name is known, whether or not start changed the
                // processer's state.
                rp.start();
                return true;
            }
            return false;
        }
    }

    public boolean stopProcesser(String pName) {
        synchronized(processers) {
            boolean flag = false;
            Processer rp = processers.get(pName);
            if ( rp!=null) {
                rp.stop();
                flag = true;
            }
            return flag;
        }
    }

    public boolean isProcesserRunning(String pName) {
        synchronized(processers) {
            Processer rp = processers.get(pName);
            // An unknown name is reported as not running.
            return rp!=null?rp.isRunning():false;
        }
     }
}
