/*
 * Implements a JMS bytes message whose body moves between a write-only mode and a read-only mode.
 * In write mode every write goes into the growable bos stream. reset copies those bytes into body
 * and opens bis over them for the read methods. A message read off the wire fills body and bis at
 * once and starts in read mode. writeBody and Java serialisation both prefer body and fall back to
 * the pending bos bytes, so either mode can be sent or saved without changing state.
 */
package com.fensalor.jms.message;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

public class BytesMessageImpl extends MessageImpl implements BytesMessage {

    private static final long serialVersionUID = -4781373779469088198L;

    /**
     * Fixed body bytes; null while still writing, then set by reset, readBody, readNullBody or
     * deserialisation. Its being non-null marks the body as fixed.
     */
    private byte[] body;
    /**
     * Holds the written bytes in write mode; transient, so the custom writeObject below carries
     * its contents.
     */
    private transient DataByteArrayOutputStream bos;
    /**
     * Read cursor over body; created by reset, readBody, readNullBody or readObject.
     */
    private transient DataByteArrayInputStream bis;

    public BytesMessageImpl() {
        initial();
    }

    /**
     * Copies the source body in chunks of up to 1024 bytes, so a 2500-byte source arrives as 1024,
     * 1024 and then 452 bytes. The copy stays in write mode.
     */
    public BytesMessageImpl(BytesMessage msg) throws JMSException {
        super(msg);
        initial();
        byte[] data = new byte[1024];
        int len;
        // reset puts the source in read mode at its first byte; without it a write-only source
        // could not be read and a part-read one would copy only its tail.
        msg.reset();
        while ((len = msg.readBytes(data)) > 0) {
            writeBytes(data, 0, len);
        }
    }

    public BytesMessageImpl(WireMessage wm) {
        super(wm);
        initial();
    }

    /**
     * Returns the message to an empty write-only state; all three constructors call it after their
     * super call.
     */
    private void initial() {
        body = null;
        bis = null;
        bos = new DataByteArrayOutputStream();
        // body mode 2: write-only
        setBodyMode(2);
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public long getBodyLength() throws JMSException {
        // Only allowed in read mode, where reset or readBody has already filled body.
        checkBodyReadable();
        return body == null ? 0 : body.length;
    }

    @Override
    public boolean readBoolean() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readBoolean();
        } catch (EOFException e) {
        	throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public byte readByte() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readByte();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public int readUnsignedByte() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readUnsignedByte();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public short readShort() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readShort();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public int readUnsignedShort() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readUnsignedShort();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public char readChar() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readChar();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public int readInt() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readInt();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public long readLong() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readLong();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public float readFloat() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readFloat();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public double readDouble() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readDouble();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public String readUTF() throws JMSException {
        checkBodyReadable();
        try {
            return bis.readUTF();
        } catch (EOFException e) {
            throw new MessageEOFException(e.toString());
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public int readBytes(byte[] value) throws JMSException {
        checkBodyReadable();
        try {
            // Passes on whatever bis.read returns; the copy constructor's loop stops once this is
            // 0 or less.
            return bis.read(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public int readBytes(byte[] value, int length) throws JMSException {
        checkBodyReadable();
        try {
            // Fills value from index 0 with at most length bytes.
            return bis.read(value, 0, length);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeBoolean(boolean value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeBoolean(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeByte(byte value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.write(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeShort(short value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeShort(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeChar(char value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeChar(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeInt(int value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeInt(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeLong(long value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeLong(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeFloat(float value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeFloat(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeDouble(double value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeDouble(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeUTF(String value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.writeUTF(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeBytes(byte[] value) throws JMSException {
        checkBodyWriteable();
        try {
            bos.write(value);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeBytes(byte[] value, int offset, int length)
            throws JMSException {
        checkBodyWriteable();
        try {
            bos.write(value, offset, length);
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    @Override
    public void writeObject(Object value) throws JMSException {
        // A null value is refused with NullPointerException, not a JMS exception.
        if (value == null) {
            throw new NullPointerException(
                    "error: attempting to write a null object into the bytes message stream!");
        }

        // Each boxed type goes to its typed writer, String goes through writeUTF and byte[]
        // through writeBytes; any other type, such as a Date, raises MessageFormatException.
        if (value instanceof Boolean) {
            writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            writeByte((Byte) value);
        } else if (value instanceof Short) {
            writeShort((Short) value);
        } else if (value instanceof Character) {
            writeChar((Character) value);
        } else if (value instanceof Integer) {
            writeInt((Integer) value);
        } else if (value instanceof Long) {
            writeLong((Long) value);
        } else if (value instanceof Float) {
            writeFloat((Float) value);
        } else if (value instanceof Double) {
            writeDouble((Double) value);
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else {
            throw new MessageFormatException("Invalid format");
        }
    }

    @Override
    public void reset() throws JMSException {
        // On a second reset the existing stream is only rewound, because body is already fixed.
        if (bis != null) {
            bis.reset();
        } else {
            // A body that is already set is kept. Otherwise the pending bos bytes become body, or
            // EMPTY_BODY if there is no bos.
            if (body == null) {
                if (bos != null)
                    body = bos.toByteArray();
                else
                    body = EMPTY_BODY;
            }
            bis = new DataByteArrayInputStream(body);
        }
        // body mode 1: read-only
        setBodyMode(1);
    }

    @Override
    public void clearBody() throws JMSException {
        // The superclass clears its part first; the body then returns to the same empty write-only
        // state that initial sets up.
        super.clearBody();
        body = null;
        bis = null;
        bos = new DataByteArrayOutputStream();
        setBodyMode(2);
    }

    @Override
    protected void writeBody(DataByteArrayOutputStream dos) throws IOException {
        // Uses body if it is fixed, else the pending bos bytes, without calling reset, so sending
        // does not switch a write-only message into read mode.
        byte[] bytes = body;
        if (bytes == null) {
            if (bos != null)
                bytes = bos.toByteArray();
            else
                bytes = EMPTY_BODY;
        }
        dos.writeByteArray32(bytes);
    }

    @Override
    protected void writeNullBody(DataByteArrayOutputStream dos)
            throws IOException {
        // Writes a zero-length array in the same framing as writeBody, so the reader sees an empty
        // body.
        byte[] bytes = EMPTY_BODY;
        dos.writeByteArray32(bytes);
    }

    @Override
    protected void readNullBody() {
        // Counterpart of writeNullBody: an empty body that can be read at once.
        body = EMPTY_BODY;
        bis = new DataByteArrayInputStream(body);
        setBodyMode(1);
    }

    @Override
    protected void readBody(DataByteArrayInputStream dis) throws IOException {
        // A body that arrives off the wire is readable at once and cannot be written until
        // clearBody is called.
        body = dis.readByteArray32();
        bis = new DataByteArrayInputStream(body);
        setBodyMode(1);
    }

    @Override
    protected boolean shouldCompress(int compressThreshold) {
        // Measures whichever store is active. With a threshold of 1024, a fixed 1500-byte body
        // compresses, while 800 pending bytes in write mode do not.
        if (body != null) {
            return body.length >= compressThreshold;
        } else if (bos != null) {
            return bos.size() >= compressThreshold;
        }
        return false;
    }

    /**
     * Bytes still pending in bos are carried in body for the duration of Java serialisation.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The finally block puts body back even if serialisation fails. Otherwise a write-only
        // message would keep a stale body that later reset and writeBody calls would use, hiding
        // any bytes written after this point.
        byte[] saved = body;
        if (body == null && bos != null)
            body = bos.toByteArray();
        try {
            oos.defaultWriteObject();
        } finally {
            body = saved;
        }
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        // The transient streams are rebuilt from body, based on the body mode restored during
        // deserialisation.
        ois.defaultReadObject();

        if (isBodyReadable()) {
            assert (body != null);
            bis = new DataByteArrayInputStream(body);
        } else {
            assert (isBodyWriteable());
            // A write-only message serialises its pending bos bytes in body; they go back into bos.
            bos = new DataByteArrayOutputStream();
            if (body != null) {
                bos.write(body);
                // body goes back to null so it still marks "not yet fixed"; later writes then
                // reach reset and writeBody through bos.
                body = null;
            }
        }
    }

    /**
     * Returns the internal array itself, or null while a write-only message has not been reset.
     */
    public byte[] getBody() {
        return body;
    }

    @Override
    public int internalGetBodyLength() {
        return (body != null ? body.length : (bos != null ? bos.size() : 0));
    }

}
