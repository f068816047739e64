// Stand-in for the host application server's class com.fensalor.deploy.runtime.J2EEApplication:
// a deployed application as an MBean: its name, its directory, its install and extension
// directories and its state. This stand-in has no web container: start checks that the
// application's directory is there and marks the application running.
package com.fensalor.deploy.runtime;

import java.io.File;
import java.io.FileNotFoundException;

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

    public void start() throws FileNotFoundException {
        if (!appDir.isDirectory())
            throw new FileNotFoundException("Application " + name + " not found at " + appDir);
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
