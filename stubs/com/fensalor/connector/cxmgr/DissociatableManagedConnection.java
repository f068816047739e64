// Stand-in for the host application server's interface
// com.fensalor.connector.cxmgr.DissociatableManagedConnection: a managed connection whose
// connection handles can be detached from it and later associated with another one.
package com.fensalor.connector.cxmgr;

import javax.resource.spi.ManagedConnection;

public interface DissociatableManagedConnection extends ManagedConnection {
}
