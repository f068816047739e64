// Stand-in for the host application server's class com.fensalor.service.ServiceIgnoredException:
// thrown by a service's initService or startService to have the service skipped: it stays
// unstarted and the lifecycle does not fail.
package com.fensalor.service;

public class ServiceIgnoredException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceIgnoredException() {
        super("Service ignored");
    }
}
