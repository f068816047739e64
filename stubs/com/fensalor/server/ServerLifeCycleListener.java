// Stand-in for the host application server's interface com.fensalor.server.ServerLifeCycleListener:
// told by the server of its configured attributes, after it has started and before it shuts down.
package com.fensalor.server;

import java.util.Properties;

public interface ServerLifeCycleListener {
    void addAttributes(Properties attributes);

    void afterStartup();

    void beforeShutdown();
}
