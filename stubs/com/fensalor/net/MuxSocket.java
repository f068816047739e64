// Stand-in for the host application server's class com.fensalor.net.MuxSocket:
// the client side of the Muxer's shared port. connect writes the header line "MUX <protocol>\r\n"
// on a connected socket and reads the Muxer's one-line answer: "OK" once the handler registered
// for that protocol has the socket; any other answer (or end of stream) is thrown as IOException.
package com.fensalor.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class MuxSocket {
    static final String PREFIX = "MUX ";
    static final String OK = "OK";
    private static final int MAX_LINE = 1024;

    private MuxSocket() {
    }

    public static void connect(Socket socket, String protocol) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((PREFIX + protocol + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        String answer = readLine(socket.getInputStream());
        if (!OK.equals(answer))
            throw new IOException("Protocol " + protocol + " refused by " + socket.getRemoteSocketAddress() + ": " + answer);
    }

    /** Reads one line byte by byte, so that nothing after it is taken from the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n';) {
            if (b == -1)
                throw new EOFException("Connection closed before end of line");
            if (line.size() >= MAX_LINE)
                throw new IOException("Line too long");
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
