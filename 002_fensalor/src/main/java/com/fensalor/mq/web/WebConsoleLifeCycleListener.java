/*
 * Deploys the web console as a J2EEApplication when the server has started and removes it before
 * shutdown. afterStartup resolves the directories and the MBean server, registers the application
 * as an MBean and starts it. app and mbeanServer are shared state that beforeShutdown later uses
 * to unregister it.
 */
package com.fensalor.mq.web;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.logging.Logger;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.Config;
import com.fensalor.server.ServerLifeCycleListener;

import java.io.File;
import java.util.Properties;

import javax.management.MBeanServer;

public class WebConsoleLifeCycleListener implements ServerLifeCycleListener {

    private static final Logger log = Logger.getLogger(WebConsoleLifeCycleListener.class.getName());

    private static final String APP_NAME = "console";

    private File appDir;

    private File consoleDir;

    private File deployDir;

    private File extendDir;

    private MBeanServer mbeanServer;

    private J2EEApplication app;

    public void addAttributes(Properties props) {
    }

    public void afterStartup() {
        init();
        registerHttpApp();
    }

    public void beforeShutdown() {
        unregisterHttpApp();
    }

    /**
     * Must run before registerHttpApp, because it sets mbeanServer and every directory from
     * Config.getFensalorHome().
     */
    private void init() {
        mbeanServer = MQServer.getInstance().getMBeanServer();
        String home = Config.getFensalorHome();
        appDir = new File(home, "applications");
        consoleDir = new File(appDir, APP_NAME);
        deployDir = new File(home, "deploy");
        extendDir = new File(deployDir, ".extends");
    }

    private void registerHttpApp() {
        try {
            app = new J2EEApplication(APP_NAME, consoleDir.getCanonicalPath(), null);
            app.setInstallDir(deployDir);
            app.setExtendDir(extendDir);
            mbeanServer.registerMBean(app, null);
            app.start();
        }  catch (Exception ex) {
            log.error("J2EEApplication console start up failed...", ex);
            unregisterHttpApp();
        }
    }

    private void unregisterHttpApp() {
        // Both fields are checked and app is cleared afterwards, so a second call, such as at
        // shutdown after a failed start, does nothing.
        if (app != null && mbeanServer != null) {
            try {
                mbeanServer.unregisterMBean(app.objectName());
            } catch (Exception ex) {
                log.error("Error occured when unregister J2EEApplication console",ex);
            }
            app = null;
        }
    }
}
