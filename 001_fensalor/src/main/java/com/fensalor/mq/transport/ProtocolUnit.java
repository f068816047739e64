/*
 * Models one request/reply exchange on a transport and encodes it to and from bytes. A unit starts
 * as INITIATOR. writeContent emits a sequence number, then a flag byte whose low four bits hold
 * the state the peer should take and whose upper bits mark reply-required and exception, then the
 * subclass body from writeRequest or writeReply. readContent decodes the same layout and
 * dispatches to readRequest or readReply. Concrete units come from forType, which picks a factory
 * registered under the type's protocol bits.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the units exchanged over a transport.
 */

public abstract class ProtocolUnit {

    /**
     * forType masks a type with PROTOCOL_MASK to find its factory; for type 0x45, 0x45 & 0x1C0 =
     * 0x40, the CLIENT_MASK value.
     */
    public static final int PROTOCOL_MASK   = 0x1C0;
    public static final int CLIENT_MASK     =  0x40;
    public static final int ROUTING_MASK    =  0x80;
    public static final int LINK_MASK       =  0xC0;

    public static final int PING            =  0x00; // 0
    /**
     * State codes occupy the low nibble of the flag byte, and REPLY_REQUIRED and HAS_EXCEPTION are
     * OR-ed above them.
     */
    static final int INITIATOR              = 0x00; // 0
    static final int RECEIVER               = 0x01; // 1
    static final int TERMINATOR             = 0x02; // 2
    static final int REPLY_REQUIRED         = 0x10;
    static final int HAS_EXCEPTION          = 0x20;

    private int             sequenceNumber;
    private int             state;
    private boolean         replyRequired;
    private Throwable       exception;
    /**
     * Zero, the default, makes Requestor wait for a reply with no time limit.
     */
    private long            waitTimeout = 0;
    /**
     * Volatile so that a reply set by the delivering thread is visible to the thread waiting on
     * this request.
     */
    private volatile ProtocolUnit reply;
    private boolean         deferredReply;

    private static final Map<Integer, ProtocolFactory> PROTOCOL_FACOTRY = new HashMap<Integer, ProtocolFactory>();

    private int size;

    protected ProtocolUnit() {
        state = INITIATOR;
        replyRequired = true;
    }

    public final long getWaitTimeout() {
        return waitTimeout;
    }

    public final void setWaitTimeout(long val) {
        waitTimeout = val;
    }

    public boolean isRequest() {
        return state == INITIATOR || state == RECEIVER;
    }

    public boolean isInitialRequest() {
        return state == INITIATOR;
    }

    public boolean isReply() {
        return state == TERMINATOR;
    }

    public boolean isReplyRequired() {
        return replyRequired;
    }

    public void setReplyRequired(boolean val) {
        replyRequired = val;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable val) {
        exception = val;
    }

    public abstract int getType();

    int getSequenceNumber() {
        return sequenceNumber;
    }

    void setSequenceNumber(int val) {
        sequenceNumber = val;
    }

    ProtocolUnit getReply() {
        return reply;
    }

    void setReply(ProtocolUnit val) {
        reply = val;
    }

    public boolean isDeferredReply() {
        return deferredReply;
    }

    public void setDeferredReply(boolean val) {
        deferredReply = val;
    }

    /**
     * The state byte written is the state the receiver will read: an initial request goes out as
     * RECEIVER, and a unit being answered goes out as TERMINATOR. With replyRequired set, a plain
     * request writes 0x11 and a failed reply writes 0x32. The local state is not advanced, and a
     * TERMINATOR unit cannot be written.
     */
    public void writeContent(DataByteArrayOutputStream stream)
    throws IOException {
        stream.writeShort(sequenceNumber);
        int flag = replyRequired ? REPLY_REQUIRED : 0;
        switch (state) {
        case INITIATOR:
            stream.writeByte(flag | RECEIVER);
            writeRequest(stream);
            break;
        case RECEIVER:
            flag |= TERMINATOR;
            if (exception == null) {
                stream.writeByte(flag);
                writeReply(stream);
            } else {
                stream.writeByte(flag | HAS_EXCEPTION);
                IOHelper.writeExtException(stream, exception);
            }
            break;
        default:
            throw new IllegalStateException("Protocol unit terminated");
        }
    }

    public void readContent(DataByteArrayInputStream stream)
    throws IOException {
        sequenceNumber = stream.readUnsignedShort();
        int flag = stream.readUnsignedByte();
        // Only the low nibble is the state, so a flag of 0x32 gives state 2 (TERMINATOR) with an
        // exception body following.
        state = flag & 0xF;
        replyRequired = (flag & REPLY_REQUIRED) != 0;
        switch (state) {
        case RECEIVER:
            readRequest(stream);
            break;
        case TERMINATOR:
            if ((flag & HAS_EXCEPTION) != 0) {
                exception = IOHelper.readExtException(stream);
            } else {
                readReply(stream);
            }
            break;
        // writeContent never emits state 0, so INITIATOR is rejected here along with unknown
        // states.
        default:
            throw new IllegalStateException("Protocol unit terminated");
        }
    }

    /**
     * These are hooks for subclass payloads. The base versions write and read nothing, so a unit
     * without a body encodes only its sequence number and flag byte.
     */
    protected void writeRequest(DataByteArrayOutputStream stream)
    throws IOException {
    }

    protected void readRequest(DataByteArrayInputStream stream)
    throws IOException {
    }

    protected void writeReply(DataByteArrayOutputStream stream)
    throws IOException {
    }

    protected void readReply(DataByteArrayInputStream stream)
    throws IOException {
    }

    public final static ProtocolUnit forType(int type)
    throws IOException {
        if (type == 0) {
            // Type 0 is a ping, which has no registered factory.
            return new Ping();
        }
        ProtocolFactory factory =
                PROTOCOL_FACOTRY.get(type & PROTOCOL_MASK);
        if (factory != null) {
            return factory.createProtocolUnit(type);
        }
        // Returns null when no factory is registered for the type's protocol bits, so callers must
        // handle an unknown type.
        return null;
    }

    /**
     * Registration keys on the factory's own mask and replaces any factory already held under it.
     * unregisterProtocol must be given that mask value, not a full type.
     */
    public static void registerProtocol(ProtocolFactory factory) {
        PROTOCOL_FACOTRY.put(factory.getProtocolMask(), factory);
    }

    public static ProtocolFactory unregisterProtocol(int type) {
        return PROTOCOL_FACOTRY.remove(type);
    }
    
    public int getSize() {
        return size;
    }
    
    public void setSize(int size) {
        this.size = size;
    }
}
