// Stand-in for the host application server's management interface of J2EEApplication:
// what a deployed application shows through JMX.
package com.fensalor.deploy.runtime;

public interface J2EEApplicationMBean {
    String getName();

    String getPath();

    String getInstallDir();

    String getExtendDir();

    boolean isRunning();
}
