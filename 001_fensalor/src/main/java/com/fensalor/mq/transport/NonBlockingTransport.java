/*
 * Carries the same 8-byte-header frames over a SocketAdaptor driven by a ReaderThread. readChannel
 * drains whatever the socket has into inputBuffer and runs a two-state parser, header then body.
 * The parser's state persists across calls, so a frame split over many reads is reassembled in
 * msgBuffer before it is decoded and passed to the processor. send writes at once when nothing is
 * queued and otherwise keeps the unwritten rest in sendList, registering for write readiness;
 * writeChannel later drains that queue in order.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.net.SocketAdaptor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

public class NonBlockingTransport extends Transport {
    private static final int DEF_BYTEBUFFER_SIZE = 8192;

    private SocketAdaptor socket;
    private ReaderThread reader;

    // Read state
    private static final int READ_HEAD = 0;
    private static final int READ_BODY = 1;
    private int readState;
    private ByteBuffer inputBuffer;
    private int msgType;
    private int msgLength;
    private ByteBuffer msgBuffer;

    /**
     * Frames not yet fully written, oldest first; this list is also the lock that orders sends.
     */
    private LinkedList<ByteBuffer> sendList;

    public NonBlockingTransport(TransportProcessor processor, SocketAdaptor socket,
            ReaderThread reader) {
        super(processor);
        this.socket = socket;
        this.reader = reader;
        readState = READ_HEAD;
        sendList = new LinkedList<ByteBuffer>();
    }

    public SocketAdaptor getSocket() {
        return socket;
    }

    public boolean isNonBlocking() {
        return true;
    }

    public void close() throws IOException {
        reader.removeTransport(this);
        if (inputBuffer != null)
            inputBuffer = null;
        msgBuffer = null;
        sendList = null;
    }

    /**
     * Allocated on the first read and set empty in read mode, so the first compact gives the whole
     * capacity to the socket read.
     */
    private ByteBuffer getInputBuffer() {
        if (inputBuffer == null) {
            inputBuffer = ByteBuffer.allocate(DEF_BYTEBUFFER_SIZE);
            // make sure buffer be in read mode
            inputBuffer.position(0).limit(0);
        }
        return inputBuffer;
    }

    private void releaseInputBuffer() {
        if (inputBuffer != null && !inputBuffer.hasRemaining()) {
            // inputBuffer is only used when buffer sequence is incomplete
            inputBuffer.position(0).limit(0);
        }
    }

    void readChannel() throws IOException {
        if (isClosed())
            return;
        SocketAdaptor socket = this.socket;
        ByteBuffer inputBuffer = getInputBuffer();
        while (!isClosed()) {
            // append data to input buffer, buffer be in read mode
            inputBuffer.compact();

            int count;
            count = socket.read(inputBuffer);

            // buffer in write mode, flip to read mode
            inputBuffer.flip();
            if (count == -1)
                throw new EOFException();
            if (count == 0) {
                releaseInputBuffer();
                break;
            }

            // parse ProtocolUnit
            while (inputBuffer.hasRemaining()) {
                if (readState == READ_HEAD) {
                    // With fewer than 8 bytes, the partial header stays in inputBuffer until more
                    // data arrives.
                    if (inputBuffer.remaining() < 8)
                        break;

                    byte[] header = new byte[8];
                    inputBuffer.get(header);
                    int magic = ((header[0] & 0x000000ff) << 8) +
                                (header[1] & 0x000000ff);
                    int length = ((header[2] & 0x000000ff) << 24) +
                                 ((header[3] & 0x000000ff) << 16) +
                                 ((header[4] & 0x000000ff) << 8) +
                                 (header[5] & 0x000000ff);
                    int type = header[6] & 0x000000ff;
                    int checkSum = header[7] & 0x000000ff;
                    if (magic != 0x198F ||
                            checkSum != computeCheckSum(header) || length < 0)
                        throw new IOException("Bad JMS message");
                    msgType = type;
                    msgLength = length;
                    // The body buffer starts at no more than 8192 bytes and grows on demand, so a
                    // huge declared length is not allocated before its data arrives. A zero-length
                    // body completes at once below.
                    msgBuffer = ByteBuffer.allocate(Math.min(length, DEF_BYTEBUFFER_SIZE));
                    readState = READ_BODY;
                }
                if (readState == READ_BODY) {
                    int remainingSize = Math.min(msgLength - msgBuffer.position(),
                            inputBuffer.remaining());
                    if (remainingSize > 0) {
                        if (msgBuffer.remaining() < remainingSize)
                            msgBuffer = growMsgBuffer(msgBuffer.position() + remainingSize);
                        // Temporarily narrows the limit so put copies only this frame's bytes and
                        // leaves any following frame in inputBuffer.
                        int origLimit = inputBuffer.limit();
                        inputBuffer.limit(inputBuffer.position() + remainingSize);
                        msgBuffer.put(inputBuffer);
                        inputBuffer.limit(origLimit);
                    }
                    if (msgBuffer.position() == msgLength) {
                        msgBuffer.flip();
                        scheduleRequest(msgType, msgBuffer);
                        msgBuffer = null;
                        readState = READ_HEAD;
                    } else if (remainingSize == 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Doubles the capacity, but grows it at least to required and never past msgLength; long
     * arithmetic keeps the doubling from overflowing. Example: msgLength 20000, capacity 8192 and
     * required 12192 give 16384, and the next growth gives 20000.
     */
    private ByteBuffer growMsgBuffer(int required) {
        int capacity = (int) Math.min((long) msgLength,
                Math.max((long) required, msgBuffer.capacity() * 2L));
        ByteBuffer grown = ByteBuffer.allocate(capacity);
        msgBuffer.flip();
        grown.put(msgBuffer);
        return grown;
    }

    /**
     * Copies the body out, sets the size to the body plus the header, and decodes it. A decoding
     * failure goes to abortNoWait and the unit is dropped.
     */
    private void scheduleRequest(int type, ByteBuffer buffer) {
        if (!isClosed()) {
            ProtocolUnit pu;
            try {
                byte[] msg = new byte[buffer.remaining()];
                buffer.get(msg);
                DataByteArrayInputStream input =
                        new DataByteArrayInputStream(msg);
                pu = ProtocolUnit.forType(type);
                pu.setSize(input.available() + 8);
                processor.readProtocolUnit(input, pu);
            } catch (Throwable ex) {
                processor.abortNoWait(ex);
                return;
            }
            if (pu.isRequest())
                processor.dispatchRequest(pu);
            else if (pu.isReply())
                processor.addReply(pu);
        }
    }

    /**
     * A frame is queued behind earlier ones to keep order. With an empty queue it is written
     * directly, and any unwritten rest goes to the head. Returns the full frame length even if
     * only part was written.
     */
    public int send(ProtocolUnit pu) throws IOException {
        ByteBuffer bb = encode(pu);
        synchronized (sendList) {
            if (!sendList.isEmpty()) {
                sendList.addLast(bb);
            } else {
                socket.write(bb);
                if (bb.hasRemaining()) {
                    sendList.addFirst(bb);
                    reader.registerWrite(this);
                }
            }
        }
        return bb.limit();
    }

    /**
     * Writes queued frames in order. Returns true once the queue is empty, and false when the
     * transport is closed or the socket takes only part of a frame; that frame stays at the head.
     */
    boolean writeChannel() throws IOException {
        if (isClosed())
            return false;
        while (true) {
            ByteBuffer bb;
            synchronized (sendList) {
                if (sendList.isEmpty())
                    return true;

                bb = sendList.removeFirst();
                socket.write(bb);
                if (bb.hasRemaining()) {
                    sendList.addFirst(bb);
                    return false;
                }
            }
        }
    }

    /**
     * One spare header array shared by all instances: getAndSet(null) takes it exclusively and
     * compareAndSet returns it, so a concurrent encoder that finds none allocates its own.
     */
    private static AtomicReference<byte[]> headerBuffer =
            new AtomicReference<byte[]>();

    private ByteBuffer encode(ProtocolUnit pu) throws IOException {
        byte[] header = headerBuffer.getAndSet(null);
        if (header == null)
            header = new byte[8];
        DataByteArrayOutputStream output =
                new DataByteArrayOutputStream(512);
        output.position(8);
        processor.writeProtocolUnit(output, pu);
        ByteBuffer buffer = ByteBuffer.wrap(output.getBuffer(),
                0, output.size());
        int length = buffer.limit() - 8;
        int type = pu.getType();
        // MAGIC
        header[0] = (byte) 0x19;
        header[1] = (byte) 0x8F;
        // LENGTH
        header[2] = (byte) (length >> 24 & 0xff);
        header[3] = (byte) (length >> 16 & 0xff);
        header[4] = (byte) (length >> 8 & 0xff);
        header[5] = (byte) (length & 0xff);
        // TYPE
        header[6] = (byte) type;
        // CHECKSUM
        header[7] = (byte) computeCheckSum(header);

        // The header is copied into the reserved first 8 bytes, and position is reset so the frame
        // is sent from its start.
        buffer.position(0);
        buffer.put(header);
        buffer.position(0);

        headerBuffer.compareAndSet(null, header);

        return buffer;
    }
}
