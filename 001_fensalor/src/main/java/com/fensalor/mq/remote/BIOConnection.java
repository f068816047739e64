/*
 * Blocking, stream-based connection over a socket or a StreamBIO. Byte reads and writes go
 * straight to the underlying streams, while block reads take from a local queue that is refilled
 * from the input stream whenever it runs empty. It always reports itself readable, writable and
 * connected, and closing releases queued blocks before closing the streams.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.databuffer.Block;
import com.fensalor.mq.remote.util.databuffer.BlockCache;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * BIO Connection直接从InputStream中读取数据并写数据到OutputStream
 */
public class BIOConnection extends AbstractConnection implements IStreamConnection, IBlockConnection {
    public static final boolean DEBUG = false;

    private static final Logger logger = Env.env.getLogger(BIOConnection.class);

    protected final StreamBIO io;
    protected final OutputStream out;
    protected final DataInputStream in;
    protected final BlockCache blockCache;
    protected final BlockQueue inputQueue;

    public BIOConnection(BlockCache blockCache, StreamBIO io,
            boolean isServer) throws IOException
    {
        // Direction 2 marks the server side, 1 the client side.
        super(null, isServer ? 2 : 1);
        this.blockCache = blockCache;
        this.io = io;
        this.out = io.out;
        this.in = new DataInputStream(io.in);
        this.inputQueue = new BlockQueue();
    }

    public BIOConnection(BlockCache blockCache, Socket socket,
            boolean isServer) throws IOException
    {
        this(blockCache, new StreamBIO(socket), isServer);
    }

    @Override
    protected void finalClose() throws Throwable {
        // Releases blocks still queued before closing the streams.
        inputQueue.release();
        io.close();
    }

    @Override
    public void flush(boolean flag) throws IOException {
        // The flag is ignored; every call flushes the output stream.
        out.flush();
    }

    @Override
    public void markFlush() throws IOException {
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // May return fewer than len bytes, and returns -1 at end of stream, as
        // DataInputStream.read does.
        return in.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    // IBlockConnection
    @Override
    public Block readBlock() throws IOException {
        // Repeats until a queued block exists, refilling the queue from the input stream each time
        // it is empty, so the caller blocks on socket input.
        for (;;) {
            Block b = inputQueue.removeFirst();
            if (b != null)
                return b;
            Block.readFromStream(blockCache, inputQueue, in);
        }
    }

    @Override
    public void writeBlock(Block b) throws IOException {
        // The block is released even when the write fails, so the caller gives up ownership of b
        // on every call.
        try {
            b.writeToStream(out);
        } finally {
            b.release();
        }
    }
}
