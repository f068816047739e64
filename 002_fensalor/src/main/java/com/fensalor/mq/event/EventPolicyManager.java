/*
 * Keeps the broker's event-policy configurations in one in-memory container and exposes them over
 * JMX. The container is loaded from config/mq_event_policy.xml when the service starts; before
 * that, reads run against an empty container. Every read and write locks the container. Each
 * remove, add or update changes the container and then rewrites the whole file while the lock is
 * still held, so two saves never interleave. Each constructed instance replaces the one returned
 * by getInstance.
 */
package com.fensalor.mq.event;

import com.fensalor.mq.config.event.ClientEventPolicyConfig;
import com.fensalor.mq.config.event.EventPolicyConfig;
import com.fensalor.mq.config.event.EventPolicyConfigContainer;
import com.fensalor.mq.config.event.QueueEventPolicyConfig;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.server.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class EventPolicyManager extends MQManager implements EventPolicyManagerMBean {
    private final static String MQ_CONFIG_FILE = "config/mq_event_policy.xml";
    private final static String TMP_CONFIG_FILE = "config/mq_event_policy.tmp";

    private final EventPolicyConfigContainer config = new EventPolicyConfigContainer();
    /**
     * Resolved once at construction, so later saves and parses always use this same path.
     */
    private final File configFile = Config.getFile(MQ_CONFIG_FILE);

    /**
     * Volatile so getInstance on any thread sees the most recently constructed manager.
     */
    private static volatile EventPolicyManager _this;

    public EventPolicyManager() {
        super("EventPolicyManager");
        _this = this;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        // Ignores the suggested name and always registers under the fixed OBJECT_NAME.
        return OBJECT_NAME;
    }

    public static EventPolicyManager getInstance() {
        return _this;
    }

    private void parseConfig() throws Exception {
        // A missing path or a directory makes startService fail with this exception, and nothing
        // is parsed.
        if (!configFile.exists() || !configFile.isFile()) {
            throw new IllegalArgumentException("Failed to find the mq-event-policy-config file:" + configFile.getAbsolutePath());
        } else {
            // Parsing under the lock keeps readers from seeing a half-filled container.
            synchronized (config) {
                config.parse(configFile);
            }
        }
    }

    /**
     * Writes to a temporary file first, then moves the temporary one over the live file,
     * replacing it. If the move fails the live file is left as it was; this only logs a warning
     * and returns false.
     */
    private boolean saveConfig() throws Exception {
        File tmpFile = Config.getFile(TMP_CONFIG_FILE);
        // If writing the temporary file throws, the exception propagates before the move, and the
        // live file keeps its old content.
        config.save(tmpFile);

        boolean result;
        try {
            // REPLACE_EXISTING lets the move overwrite the current file instead of failing because
            // it already exists.
            Files.move(tmpFile.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            result = true;
        } catch (IOException e) {
            result = false;
        }

        if (!result) {
            log.warning("can not re-write the mq-event-policy configuration file.");
        }
        return result;
    }

    @Override
    protected void startService() throws Exception {
        parseConfig();
    }

    @Override
    public EventPolicyConfig getEventPolicyConfig(String category, String type) {
        EventPolicyConfig config;

        synchronized (this.config) {
            config = this.config.getConfig(category, type);
        }
        return config;
    }

    @Override
    public QueueEventPolicyConfig getQueueEventPolicyConfig(String type) {
        QueueEventPolicyConfig config;

        synchronized (this.config) {
            config = (QueueEventPolicyConfig)this.config.getConfig("Queue", type);
        }
        return config;
    }

    @Override
    public ClientEventPolicyConfig getClientEventPolicyConfig(String type) {
        ClientEventPolicyConfig config;

        synchronized (this.config) {
            config = (ClientEventPolicyConfig)this.config.getConfig("Client", type);
        }
        return config;
    }

    @Override
    public Collection<EventPolicyConfig> getEventPolicyConfigs(String category) {
        synchronized (config) {
            // The values collection is returned after the lock is released, so callers iterate it
            // without holding the container lock.
            return config.getConfigs(category).values();
        }
    }

    @Override
    public EventPolicyConfig removeEventPolicyConfig(String category, String type) throws Exception {
        EventPolicyConfig config;

        synchronized (this.config) {
            config = this.config.removeConfig(category, type);
            // The boolean from saveConfig is not checked, so the removal stays in memory even when
            // the file could not be rewritten.
            saveConfig();
        }
        return config;
    }

    @Override
    public void addEventPolicyConfig(EventPolicyConfig config) throws Exception {
        synchronized (this.config) {
            // Entries are keyed by the policy's type and name, the same two keys that getConfig
            // receives as category and type.
            if (this.config.containsConfig(config.getType(), config.getName())) {
                throw new Exception("Dups name:" + config.getName());
            }
            this.config.addConfig(config);
            // An exception from saveConfig propagates, but the entry has already been added in
            // memory.
            saveConfig();
        }
    }

    @Override
    public void updateEventPolicyConfig(EventPolicyConfig config) throws Exception {
        synchronized (this.config) {
            // Update only accepts a key that already exists; it then uses addConfig to store the
            // new object under that key.
            if (this.config.getConfig(config.getType(), config.getName()) == null) {
                throw new Exception("The event policy config not exist:" + config.getName());
            }
            this.config.addConfig(config);
            saveConfig();
        }
    }
}
