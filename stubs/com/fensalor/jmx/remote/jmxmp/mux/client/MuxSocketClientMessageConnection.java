// Stand-in for the host application server's class
// com.fensalor.jmx.remote.jmxmp.mux.client.MuxSocketClientMessageConnection: the JMXMP message
// connection of a client, over a socket to the server's Muxer port switched to the protocol
// "jmxmp" with MuxSocket.connect; the JMXMP messages are carried by the served JMXMP socket
// connection.
package com.fensalor.jmx.remote.jmxmp.mux.client;

import com.fensalor.net.MuxSocket;
import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.net.Socket;

public class MuxSocketClientMessageConnection extends SocketConnection {
    public static final String PROTOCOL = "jmxmp";

    public MuxSocketClientMessageConnection(String host, int port) throws IOException {
        super(connect(host, port));
    }

    private static Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        try {
            MuxSocket.connect(socket, PROTOCOL);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
