// Stand-in for the host application server's class com.fensalor.net.SocketAdaptor:
// a java.net.Socket over a SocketChannel, as the Muxer hands accepted connections over. Stream
// users read and write it as a plain Socket while the channel is in blocking mode; non-blocking
// users switch the channel with configureBlocking and register it with their Selector.
package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketAdaptor extends Socket {
    private final SocketChannel channel;
    private final Socket socket;

    public SocketAdaptor(SocketChannel channel) {
        this.channel = channel;
        this.socket = channel.socket();
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public void configureBlocking(boolean block) throws IOException {
        channel.configureBlocking(block);
    }

    public SelectionKey register(Selector selector, int ops, Object attachment) throws ClosedChannelException {
        return channel.register(selector, ops, attachment);
    }

    public SelectionKey keyFor(Selector selector) {
        return channel.keyFor(selector);
    }

    public int read(ByteBuffer buffer) throws IOException {
        return channel.read(buffer);
    }

    public int write(ByteBuffer buffer) throws IOException {
        return channel.write(buffer);
    }

    public void close() throws IOException {
        channel.close();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    /**
     * Options set here go to the channel's socket, but their getters (getTcpNoDelay, getKeepAlive,
     * getSoLinger, getSendBufferSize, getReceiveBufferSize) are not overridden, so they run on
     * this object's own unconnected Socket and do not report these values, unlike a
     * java.net.Socket, whose getters read back what its setters set.
     */
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    public boolean isClosed() {
        return !channel.isOpen();
    }

    public void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    public String toString() {
        return "SocketAdaptor[" + socket + "]";
    }
}
