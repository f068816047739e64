/*
 * Keeps a stream message body as an in-memory list of values that is appended to in write order
 * and read back in the same order through the cursor pos. Each typed write goes through
 * writeValue, which checks that the body is writable before adding. Each typed read goes through
 * readValue, converts with FormatConverter, and only then advances pos. The readBytes method can
 * consume one byte[] element over several calls, tracked by firstTimeReadBytes and nextByte, so
 * every other read first calls checkForOutstandingReadBytes. On the wire the list is an int count
 * followed by each element written by IOHelper.
 */
package com.fensalor.jms.message;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * The Fensalor JMS sendProvider Implementation
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage {
    private static final long serialVersionUID = 6546003916398049012L;

    /**
     * Elements in write order; byte[] elements are private copies made by writeBytes.
     */
    private List<Object> body = new ArrayList<Object>();
    // the pos to read from
    private int pos = 0;
    /**
     * True when no byte[] element is partly consumed; false while readBytes has read part of the
     * element at pos.
     */
    private boolean firstTimeReadBytes = true;
    /**
     * Offset of the next byte to copy within the byte[] element at pos.
     */
    private int nextByte = 0;

    /** Constructor of StreamMessageImpl. */
    public StreamMessageImpl() {
        // A new message starts in body mode 2, the same mode that clearBody restores.
        setBodyMode(2);
    }

    public StreamMessageImpl(StreamMessage other) throws JMSException {
        super(other);
        // Rewinds the source so copying starts at its first element; the loop ends only when the
        // source's readObject throws MessageEOFException, which ends construction normally.
        other.reset();

        try {
            while (true) {
                this.writeObject(other.readObject());
            }
        } catch (MessageEOFException e) {
            return;
        }

    }

    public StreamMessageImpl(WireMessage message) {
        super(message);
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 3;
    }

    /** {@inheritDoc} */
    public boolean readBoolean() throws JMSException {
        this.checkForOutstandingReadBytes();
        // If the conversion throws, pos is not incremented and the cursor stays on the same
        // element.
        boolean ret = FormatConverter.toBoolean(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public byte readByte() throws JMSException {
        this.checkForOutstandingReadBytes();
        byte ret = FormatConverter.toByte(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public short readShort() throws JMSException {
        this.checkForOutstandingReadBytes();
        short ret = FormatConverter.toShort(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public char readChar() throws JMSException {
        this.checkForOutstandingReadBytes();
        char ret = FormatConverter.toChar(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public int readInt() throws JMSException {
        this.checkForOutstandingReadBytes();
        int ret = FormatConverter.toInt(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public long readLong() throws JMSException {
        this.checkForOutstandingReadBytes();
        long ret = FormatConverter.toLong(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public float readFloat() throws JMSException {
        this.checkForOutstandingReadBytes();
        float ret = FormatConverter.toFloat(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public double readDouble() throws JMSException {
        this.checkForOutstandingReadBytes();
        double ret = FormatConverter.toDouble(this.readValue());
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public String readString() throws JMSException {
        this.checkForOutstandingReadBytes();
        String ret = FormatConverter.toString(this.readValue());
        pos++;
        return ret;
    }

    /**
     * Settles a byte[] element left by readBytes before a different read. Example: an 8-byte
     * element read with an 8-byte buffer leaves nextByte 8 and the flag false, so this skips it
     * and advances pos. A 10-byte element read once with a 4-byte buffer leaves nextByte 4, so
     * this throws.
     */
    private void checkForOutstandingReadBytes() throws JMSException {
        if (!this.firstTimeReadBytes) {
            byte[] data = (byte[]) this.readValue();
            if (this.nextByte < data.length) {
                throw new MessageFormatException("A bytes field doesn't fully read");
            }
            this.firstTimeReadBytes = true;
            pos++;
        }
    }

    /** {@inheritDoc} */
    public int readBytes(byte[] dest) throws JMSException {
        byte[] data;
        if (this.firstTimeReadBytes) {
            Object obj = this.readValue();
            // A null element counts as read: pos advances and -1 is returned.
            if (obj == null) {
                pos++;
                return -1;
            }

            if (!(obj instanceof byte[])) {
                throw new MessageFormatException("Cannot convert to byte[] value");
            }
            data = (byte[]) obj;
            this.nextByte = 0;
        } else {
            data = (byte[]) this.readValue();
        }

        // Reached when an element is empty or was fully copied by an exact-fit read; returns -1
        // and moves on to the next element.
        if (nextByte == data.length) {
            this.firstTimeReadBytes = true;
            pos++;
            return -1;
        }

        int len = data.length - this.nextByte;
        // The buffer is strictly larger than what remains, so the rest is copied and the element
        // is finished. Example: 10 bytes left and a 16-byte buffer returns 10 and advances pos.
        if (dest.length > len) {
            System.arraycopy(data, this.nextByte, dest, 0, len);
            nextByte = data.length; // make check eof next time
            this.firstTimeReadBytes = true;
            pos++;
            return len;
        } else {
            // The buffer is no larger than the remainder, so it is filled and the element stays
            // current. Example: a 10-byte element with a 4-byte buffer returns 4, then 4, then 2,
            // the last call advancing pos.
            System.arraycopy(data, this.nextByte, dest, 0, dest.length);
            this.nextByte += dest.length;
            this.firstTimeReadBytes = false;
            return dest.length;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object readObject() throws JMSException {
        // Returns the stored value without conversion; for a byte[] element this is the array held
        // in the list.
        this.checkForOutstandingReadBytes();
        Object ret = this.readValue();
        pos++;
        return ret;
    }

    /** {@inheritDoc} */
    public void writeBoolean(boolean value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeByte(byte value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeShort(short value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeChar(char value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeInt(int value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeLong(long value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeFloat(float value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeDouble(double value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeString(String value) throws JMSException {
        writeValue(value);
    }

    /** {@inheritDoc} */
    public void writeBytes(byte[] value) throws JMSException {
        // A null array throws NullPointerException here when value.length is read.
        writeBytes(value, 0, value.length);
    }

    /** {@inheritDoc} */
    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        // Copies the slice so that later changes to the caller's array do not alter the message;
        // an out-of-range offset or length makes System.arraycopy throw.
        byte[] dest = new byte[length];
        System.arraycopy(value, offset, dest, 0, length);
        this.writeValue(dest);
    }

    /** {@inheritDoc} */
    public void writeObject(Object value) throws JMSException {
        // Accepts only null, boxed primitives and String, stored as they are; byte[] goes through
        // writeBytes so that it is copied.
        if (value == null ||
            value instanceof Boolean ||
            value instanceof Byte ||
            value instanceof Short ||
            value instanceof Character ||
            value instanceof Integer ||
            value instanceof Long ||
            value instanceof Float ||
            value instanceof Double ||
            value instanceof String) {
            writeValue(value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else {
            throw new JMSException("Unsupported stream element type");
        }
    }

    private Object readValue() throws JMSException {
        checkBodyReadable();
        // Reading past the last element throws MessageEOFException, which the copy constructor
        // uses as its stop signal.
        if (pos >= body.size()) {
            throw new MessageEOFException("End-of-stream reached");
        } else {
            return body.get(pos);
        }
    }

    private void writeValue(Object value) throws JMSException {
        checkBodyWriteable();
        body.add(value);
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        // Switches to body mode 1 and rewinds, leaving the list intact for reading again.
        this.setBodyMode(1);
        this.pos = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        // Empties the list, switches to body mode 2 and rewinds so that writing starts over.
        this.body.clear();
        setBodyMode(2);
        this.pos = 0;
    }

    /** {@inheritDoc} */
    @Override
    protected void writeBody(DataByteArrayOutputStream os) throws IOException {
        // The count is written first so that readBody knows how many elements follow.
        os.writeInt(this.body.size());
        for (int i = 0; i < this.body.size(); i++) {
            IOHelper.writeBasicObject(os, this.body.get(i));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeNullBody(DataByteArrayOutputStream os) throws IOException {
        // A null body is written as count zero, which readBody reads back as an empty list.
        os.writeInt(0);
    }

    /** {@inheritDoc} */
    @Override
    protected void readBody(DataByteArrayInputStream is) throws IOException {
        // Clearing first makes the read replace any existing elements rather than append to them.
        this.body.clear();
        int size = is.readInt();
        for (int i = 0; i < size; i++) {
            body.add(IOHelper.readBasicObject(is));
        }
        // After unmarshalling, the body is set to mode 1 and read from the first element.
        setBodyMode(1);
        pos = 0;
    }

    /** {@inheritDoc} */
    @Override
    protected void readNullBody() {
        this.body.clear();
        setBodyMode(1);
        pos = 0;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldCompress(int threshold) {
        // Estimates the size: a String adds its char count plus 4, a byte[] its length plus 4, and
        // any other element, null included, adds 8. Example: "abc", byte[10] and an Integer give 7
        // + 14 + 8 = 29, so a threshold of 29 returns true.
        int len = 0;
        for (int i = 0; i < body.size(); i++) {
            Object value = body.get(i);
            if (value instanceof String) {
                len += ((String) value).length() + 4;
            } else if (value instanceof byte[]) {
                len += ((byte[]) value).length + 4;
            } else {
                len += 8;
            }
        }
        return len >= threshold;
    }

}
