package com.fensalor.jms.message;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * The Fensalor JMS sendProvider Implementation
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage {
    /**
     * Must stay fixed for existing serialized instances to stay readable.
     */
    private static final long serialVersionUID = -6896927382687142805L;

    /**
     * A zero-length body means no object is set, and getObject returns null for it.
     */
    private byte[] body = EMPTY_BODY;

    static {
        // Load the object stream classes up front under privileged access.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                ObjectInputStream.class.getName();
                ObjectOutputStream.class.getName();
                return null;
            }
        });
    }
    
    /** Constructor of ObjectMessageImpl. */
    public ObjectMessageImpl() {
    }

    public ObjectMessageImpl(ObjectMessage other) throws JMSException {
        super(other);
        // The copy deserializes the other message's object and serializes it again, so its class
        // must be loadable here.
        this.setObject(other.getObject());
    }
    
    public ObjectMessageImpl(WireMessage message) {
        super(message);
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 6;
    }

    /**
     * An {@link ObjectMessage} contains a Serializable Java object as its
     * payload. This method sets the message's payload. If the serialization
     * fails, an exception is thrown to indicate the reason to client.
     *
     * @param orig the object to store when the message sent
     *
     * @throws JMSException if serialization fails or message readonly
     */
    @Override
    public void setObject(Serializable orig) throws JMSException {
        checkBodyWriteable();

        // A null object is stored as the empty body. A real object never serializes to zero bytes
        // because the object stream always writes a header, so the two cases cannot be confused.
        if (orig == null) {
            this.body = EMPTY_BODY;
        } else {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ObjectOutputStream oo = new ObjectOutputStream(os);
                oo.writeObject(orig);
                // ObjectOutputStream buffers block data, so without the flush toByteArray can miss
                // trailing bytes.
                oo.flush();
                // The body is replaced only after serialization succeeds, so a failed call leaves
                // the previous payload in place.
                this.body = os.toByteArray();
            } catch (Exception e) {
                // Any failure, including a non-serializable member inside the object graph, is
                // reported as a JMSException with the original as its cause.
                JMSException ex = new JMSException("Invalid message data");
                ex.initCause(e);
                throw ex;
            }
        }
    }

    /**
     * Get the serializable object content of this message
     * Be carefull, de-serialisation of objects from an un-trusted source,
     * may cause security issues.
     *
     * @return the serializable object content of this message, or null if
     *         no object is set
     * @throws JMSException if the message data cannot be deserialized
     */
    @Override
    public Serializable getObject() throws JMSException {
        if (this.body.length == 0) {
            return null;
        }

        try {
            ByteArrayInputStream is = new ByteArrayInputStream(this.body);
            // Each call builds a new stream, so every call returns a fresh copy and changes to it
            // never alter the stored body.
            ClassLoadingAwareObjectInputStream ois = new ClassLoadingAwareObjectInputStream(is);
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            JMSException ex = new JMSException("Invalid message data");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Clear the message's body.
     *
     * @throws JMSException if internal error occurs.
     */
    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        this.body = EMPTY_BODY;
    }

    /**
     * Write the body of ObjectMessage when marshall it.
     *
     * @param os the data output stream.
     * @throws IOException on failure
     */
    @Override
    protected void writeBody(DataByteArrayOutputStream os) throws IOException {
        os.writeByteArray32(this.body);
    }

    /**
     * To indicate no body in the message is marshalling
     *
     * @param os the data output stream.
     * @throws IOException on failure
     */
    @Override
    protected void writeNullBody(DataByteArrayOutputStream os) throws IOException {
        // An absent body goes on the wire as an empty array, which reads back as no object.
        os.writeByteArray32(EMPTY_BODY);
    }

    /**
     * Read the body of Object Message when unmarshall it.
     *
     * @param is the data input stream.
     * @throws IOException on failure
     */
    @Override
    protected void readBody(DataByteArrayInputStream is) throws IOException {
        this.body = is.readByteArray32();
    }

    /**
     * To indicate no body in the message is unmarshalling
     */
    @Override
    protected void readNullBody() {
        this.body = EMPTY_BODY;
    }

    /**
     * Always returns false in ObjectMessageImpl.
     *
     * @param threshold   the compress threshold
     * @return boolean - always false
     */
    protected boolean shouldCompressed(int threshold) {
        return false;
    }

    /**
     * Get the length of the body
     * @return int length of the message body
     */
    @Override
    public int internalGetBodyLength() {
        // The null check guards internalGetBodyLength if readBody stored null.
        return this.body != null ? this.body.length : 0;
    }
}
