// Stand-in for the host application server's interface
// com.fensalor.connector.cxmgr.LazyAssociatableConnectionManager: a connection manager that gives
// a detached connection handle a managed connection again when it is next used.
package com.fensalor.connector.cxmgr;

public interface LazyAssociatableConnectionManager extends javax.resource.spi.LazyAssociatableConnectionManager {
}
