// Stand-in for the host application server's interface com.fensalor.net.MuxProtocolHandler:
// takes over a socket that the Muxer accepted for the protocol header it was registered under.
package com.fensalor.net;

import java.io.IOException;
import java.net.Socket;

public interface MuxProtocolHandler {
    void handleConnection(String protocol, Socket socket) throws IOException;
}
