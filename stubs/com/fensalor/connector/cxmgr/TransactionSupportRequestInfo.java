// Stand-in for the host application server's interface
// com.fensalor.connector.cxmgr.TransactionSupportRequestInfo: a connection request that names the
// transaction support it wants ("XATransaction", "LocalTransaction" or "NoTransaction"), which
// then wins over the connection manager's own level.
package com.fensalor.connector.cxmgr;

import javax.resource.spi.ConnectionRequestInfo;

public interface TransactionSupportRequestInfo extends ConnectionRequestInfo {
    String getTransactionSupportLevel();
}
