/*
 * Carries protocol units over a plain socket as frames: an 8-byte header followed by the body. The
 * header holds two magic bytes, a 4-byte big-endian body length, a type byte and a checksum byte.
 * The constructor hands itself to the processor's thread pool, and run starts one dedicated
 * receiver thread per transport. That thread reads frames while isClosed reports false, dispatches
 * requests and replies to the processor, and aborts the processor on any read or decode error.
 * Sending builds the whole frame in one buffer and writes it under a lock on the output stream.
 */
package com.fensalor.mq.transport;

import com.fensalor.logging.Level2;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class BlockingTransport extends Transport implements Runnable {
    private Socket socket;
    private InputStream istream;
    private OutputStream ostream;
    private final Logger log;
    private static final AtomicInteger threadCount = new AtomicInteger();
    /**
     * Bodies up to this size are read into one array; larger ones are read in pieces of at most
     * this size.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    public BlockingTransport(TransportProcessor processor, Socket socket, Logger log)
            throws IOException {
        super(processor);
        this.socket = socket;
        this.ostream = new BufferedOutputStream(socket.getOutputStream());
        this.istream = new BufferedInputStream(socket.getInputStream());
        this.log = log;
        processor.startThread(this);
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isNonBlocking() {
        return false;
    }

    /**
     * Closing the socket also makes a receiver blocked in a read throw, which sends it down the
     * abort path.
     */
    public void close() throws IOException {
        socket.close();
        socket = null;
        ostream = null;
        istream = null;
    }

    public void run() {
        new Thread(new Receiver(),
                "blocking receiver_" + threadCount.getAndIncrement()).start();
    }

    private class Receiver implements Runnable {
        public void run() {
            while (!isClosed()) {
                ProtocolUnit pu;
                try {
                    pu = receive();
                } catch (Throwable e) {
                    log.log(Level2.DEBUG, "Error occurred when read socket:" + socket, e);
                    processor.abort(new MessageQueueException(e));
                    return;
                }
                // A unit that is neither a request nor a reply is dropped.
                if (pu.isRequest())
                    processor.dispatchRequest(pu);
                else if (pu.isReply())
                    processor.addReply(pu);
            }
        }
    }

    public int send(ProtocolUnit pu) throws IOException {
        DataByteArrayOutputStream output =
                new DataByteArrayOutputStream(512);
        // Leaves room for the header, which is filled in once the body length is known. Example: a
        // 300-byte body gives size 308 and length bytes 0, 0, 0x01, 0x2C.
        output.position(8);
        processor.writeProtocolUnit(output, pu);
        byte[] mb = output.getBuffer(); // message buffer
        int size = output.size();
        int length = size - 8; // JMS message length
        int type = pu.getType();
        // MAGIC
        mb[0] = (byte) 0x19;
        mb[1] = (byte) 0x8F;
        // LENGTH
        mb[2] = (byte) (length >> 24 & 0xff);
        mb[3] = (byte) (length >> 16 & 0xff);
        mb[4] = (byte) (length >> 8 & 0xff);
        mb[5] = (byte) (length & 0xff);
        // TYPE
        mb[6] = (byte) type;
        // CHECKSUM
        mb[7] = (byte) computeCheckSum(mb);
        // Serialises writers so that frames from concurrent senders do not interleave on the
        // stream.
        synchronized (ostream) {
            ostream.write(mb, 0, size);
            ostream.flush();
        }
        return size;
    }

    private ProtocolUnit receive() throws IOException {
        byte[] header = new byte[8];
        IOHelper.readFully(istream, header);

        int magic = ((header[0] & 0x000000ff) << 8) +
                (header[1] & 0x000000ff);
        int length = ((header[2] & 0x000000ff) << 24) +
                ((header[3] & 0x000000ff) << 16) +
                ((header[4] & 0x000000ff) << 8) +
                (header[5] & 0x000000ff);
        int type = header[6] & 0x000000ff;
        int checkSum = header[7] & 0x000000ff;
        // The length < 0 test rejects a length whose top bit is set.
        if (magic != 0x198F ||
                checkSum != computeCheckSum(header) || length < 0)
            throw new IOException("Bad JMS message");

        byte[] messageBuffer = readBody(istream, length);

        DataByteArrayInputStream input =
                new DataByteArrayInputStream(messageBuffer);
        ProtocolUnit pu = ProtocolUnit.forType(type);
        processor.readProtocolUnit(input, pu);
        // The size includes the header, matching what send returns for the same frame.
        pu.setSize(length + 8);

        return pu;
    }

    /**
     * For a large declared length, memory grows with the bytes actually received instead of being
     * allocated up front. Example: a length of 20000 is read as 8192, 8192 and 3616 bytes when
     * each read fills its request. A stream that ends early throws EOFException.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        if (length <= READ_CHUNK_SIZE) {
            byte[] body = new byte[length];
            IOHelper.readFully(in, body);
            return body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
