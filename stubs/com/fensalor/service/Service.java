// Stand-in for the host application server's class com.fensalor.service.Service:
// base of the host's JMX services: a name, a logger, the MBeanServer it is registered in,
// attribute-change notifications, and the init/start/stop/destroy lifecycle that calls the
// subclass's initService/startService/stopService/destroyService. A ServiceIgnoredException from
// initService or startService leaves the service unstarted without failing.
package com.fensalor.service;

import com.fensalor.logging.Logger;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public abstract class Service extends NotificationBroadcasterSupport implements MBeanRegistration {
    public static final int STOPPED = 0, STARTED = 2;

    protected final Logger log;
    private final String name;
    private final AtomicLong sequence = new AtomicLong();
    private MBeanServer server;
    private ObjectName objectName;
    private volatile int state = STOPPED;
    private boolean initialized;

    protected Service(String name) {
        this.name = name;
        this.log = Logger.getLogger("fensalor.service." + name);
    }

    public static ObjectName createServiceName(String name) {
        try {
            return new ObjectName("com.fensalor:type=Service,name=" + name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Invalid service name: " + name, e);
        }
    }

    public MBeanServer getMBeanServer() {
        return server;
    }

    public ObjectName objectName() {
        return createServiceName(name);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
        return name != null ? name : objectName();
    }

    public synchronized void init() throws Exception {
        if (initialized)
            return;
        try {
            initService();
            initialized = true;
        } catch (ServiceIgnoredException e) {
            ignored();
        }
    }

    public synchronized void start() throws Exception {
        if (state == STARTED)
            return;
        try {
            if (!initialized) {
                initService();
                initialized = true;
            }
            startService();
            state = STARTED;
            log.info("Service " + name + " started");
        } catch (ServiceIgnoredException e) {
            ignored();
        }
    }

    public synchronized void stop() throws Exception {
        if (state != STARTED)
            return;
        try {
            stopService();
        } finally {
            state = STOPPED;
        }
        log.info("Service " + name + " stopped");
    }

    public synchronized void destroy() throws Exception {
        stop();
        if (initialized) {
            initialized = false;
            destroyService();
        }
    }

    private void ignored() {
        log.info("Service " + name + " is ignored");
    }

    protected void initService() throws Exception {
    }

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }

    protected void destroyService() throws Exception {
    }

    protected void sendAttributeChangeNotification(String attribute, String type, Object oldValue, Object newValue) {
        sendNotification(new AttributeChangeNotification(objectName != null ? objectName : this,
                sequence.incrementAndGet(), System.currentTimeMillis(), attribute + " changed",
                attribute, type, oldValue, newValue));
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.server = server;
        this.objectName = getObjectName(server, name);
        return objectName;
    }

    public void postRegister(Boolean registrationDone) {
        if (!registrationDone) {
            server = null;
            objectName = null;
        }
    }

    public void preDeregister() throws Exception {
    }

    public void postDeregister() {
        server = null;
        objectName = null;
    }
}
