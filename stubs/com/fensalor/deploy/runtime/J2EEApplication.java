// Stand-in for the host application server's class com.fensalor.deploy.runtime.J2EEApplication:
// a deployed application as an MBean: its name, its directory, its install and extension
// directories and its state. This stand-in has no web container: start checks that the
// application's directory is there and marks the application running; if it is not there, start
// says so once in the log and the application stays not running.
package com.fensalor.deploy.runtime;

import com.fensalor.logging.Logger;

import java.io.File;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class J2EEApplication implements J2EEApplicationMBean, MBeanRegistration {
    private final String name;
    private final File appDir;
    private File installDir;
    private File extendDir;
    private volatile boolean running;

    /** parent: the class loader above the application's; unused, as this stand-in loads no classes. */
    public J2EEApplication(String name, String path, ClassLoader parent) {
        this.name = name;
        this.appDir = new File(path);
    }

    public ObjectName objectName() {
        try {
            return new ObjectName("com.fensalor:j2eeType=J2EEApplication,name=" + ObjectName.quote(name));
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setInstallDir(File dir) {
        this.installDir = dir;
    }

    public void setExtendDir(File dir) {
        this.extendDir = dir;
    }

    public void start() {
        if (!appDir.isDirectory()) {
            Logger.getLogger(J2EEApplication.class.getName()).info("Application " + name + " is not present at " + appDir + ": not started");
            return;
        }
        running = true;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return appDir.getPath();
    }

    public String getInstallDir() {
        return installDir == null ? null : installDir.getPath();
    }

    public String getExtendDir() {
        return extendDir == null ? null : extendDir.getPath();
    }

    public boolean isRunning() {
        return running;
    }

    public ObjectName preRegister(MBeanServer server, ObjectName objectName) {
        return objectName != null ? objectName : objectName();
    }

    public void postRegister(Boolean done) {
    }

    public void preDeregister() {
    }

    public void postDeregister() {
        running = false;
    }
}
