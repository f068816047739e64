/*
 * Serializes a message for a file store: the key is the message handle's bytes, and the content is
 * a one-byte type tag followed by the message body. resolve reverses this from a key and data pair
 * and returns null for any tag other than TYPE_MESSAGE.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.FileStoreable;

import java.io.IOException;

public class WireMessageStoreable implements FileStoreable {

    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_ENVELOPE = 2;

    /**
     * Instances built by this class's constructor always hold TYPE_MESSAGE.
     */
    private final int type;
    private final MessageHandle handle;
    private final WireMessage message;

    public WireMessageStoreable(MessageHandle handle, WireMessage message) {
        this.handle = handle;
        this.message = message;
        this.type = TYPE_MESSAGE;
    }

    @Override
    public byte[] getContent() throws IOException {
        DataByteArrayOutputStream out = new DataByteArrayOutputStream();
        out.write(this.type);
        if (this.type == TYPE_MESSAGE) {
            message.writeContent(out);
        }
        return out.toByteArray();
    }

    public static FileStoreable resolve(byte[] keyBytes, byte[] dataBytes)
    throws IOException {
        DataByteArrayInputStream in = new DataByteArrayInputStream(keyBytes);
        MessageHandle handle = new MessageHandle().readContent(in);
        // The same stream is reused: restart switches it to the data bytes once the handle has
        // been read from the key.
        in.restart(dataBytes);
        int type = in.read();
        if (type == TYPE_MESSAGE) {
            WireMessage message = new WireMessage().readContent(in);
            return new WireMessageStoreable(handle, message);
        } else {
            // Envelopes are not resolved.
            return null;
        }
    }

    @Override
    public byte[] getKey() throws IOException {
        return handle.toByteArray();
    }

    public WireMessage getMessage() {
        return message;
    }

    public MessageHandle getHandle() {
        return handle;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shown as the handle's uid.
        return handle.getUid().toString();
    }
}
