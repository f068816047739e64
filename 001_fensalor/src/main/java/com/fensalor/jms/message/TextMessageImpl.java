package com.fensalor.jms.message;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * The Fensalor JMS Implementation
 */
public class TextMessageImpl extends MessageImpl implements TextMessage {
    private static final long serialVersionUID = -5453771505412066329L;

    /**
     * Null means no text has been set.
     */
    private String body = null;

    /** 
     * Constructor of TextMessageImpl.
     */
    public TextMessageImpl() {
    }

    /**
     * Constructor of TextMessageImpl.
     *
     * @param other the other Message
     * @throws JMSException on failure
     */
    public TextMessageImpl(TextMessage other) throws JMSException {
        super(other);
        this.setText(other.getText());
    }

    public TextMessageImpl(WireMessage message) {
        super(message);
    }

    /** {@inheritDoc} */
    @Override
    public int getType() {
        return 5;
    }

    /**
     * Set the text of text message. 
     *
     * @param text the body text
     * @throws JMSException if could not set body text or not writeable
     */
    @Override
    public void setText(String text) throws JMSException {
        checkBodyWriteable();
        this.body = text;
    }

    /**
     * Get the text message.
     *
     * @return the body text message.
     * @throws JMSException if internal error occurs.
     */
    @Override
    public String getText() throws JMSException {
        return this.body;
    }

    /** 
     * Clear message body.
     * The method is to clear the message body.
     *
     * @throws JMSException if fails
     */
    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        this.body = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void writeBody(DataByteArrayOutputStream os) throws IOException {
        os.writeUTF32(this.body);
    }

    /** {@inheritDoc} */
    @Override
    protected void writeNullBody(DataByteArrayOutputStream os) throws IOException {
         // This writes the same encoding that writeBody writes when the text is null.
         os.writeUTF32(null);
    }

    /** {@inheritDoc} */
    @Override
    protected void readBody(DataByteArrayInputStream is) throws IOException {
        this.body = is.readUTF32();
    }

    /** {@inheritDoc} */
    @Override
    protected void readNullBody() {
        this.body = null;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldCompress(int threshold) {
        // Assumes 1.5 bytes per character. For example, a 1000-character text estimates 1500 and
        // is compressed when the threshold is at most 1500. A null text is never compressed.
        return this.body != null && this.body.length() * 1.5 >= threshold;
    }
}
