/*
 * Base for session operations whose reply may carry a WireMessage. The message arrives through
 * setMessage, either from a decoded reply or set directly. getMessage decodes its stored bytes
 * into a typed message object only on first access.
 */
package com.fensalor.jms.transport;

import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.message.MapMessageImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.message.ObjectMessageImpl;
import com.fensalor.jms.message.RawMessage;
import com.fensalor.jms.message.StreamMessageImpl;
import com.fensalor.jms.message.TextMessageImpl;
import com.fensalor.mq.message.MessageEntity;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MessageDeserializer extends SessionOperation {
  protected WireMessage message;
  private AtomicBoolean initialized = new AtomicBoolean();

  public MessageDeserializer() {
    // nop
  }

  public MessageDeserializer(int sessionId) {
    super(sessionId);
  }
  
  public final boolean hasSetupMessage() {
    return message != null;
  }

  public final WireMessage getMessage() throws MessageQueueException {
    if (message == null) {
      return null;
    }
    // compareAndSet lets only one caller decode, even under concurrent calls; the flag is set
    // before decoding, so a call after a failed decode returns the message without retrying.
    if (initialized.compareAndSet(false, true)) {
      try {
        MessageEntity openMessage = message.getWrappedMessage();
        if (openMessage == null) {
          // A message with no wrapped entity gets one built from its type code, then the stored
          // message data is read into whichever entity is used.
          openMessage = forType(message.getMessageType(), message);
        }
        openMessage.readContent(new DataByteArrayInputStream(message.getMessageData()));
      } catch (IOException e) {
        throw new MessageQueueException(e.getMessage(), e);
      }
    }
    return message;
  }

  private MessageImpl forType(int messageType, WireMessage message)
      throws MessageQueueException {
    switch (messageType) {
    case 1:
      return new RawMessage(message);
    case 2:
      return new MessageImpl(message);
    case 3:
      return new StreamMessageImpl(message);
    case 4:
      return new MapMessageImpl(message);
    case 5:
      return new TextMessageImpl(message);
    case 6:
      return new ObjectMessageImpl(message);
    case 7:
      return new BytesMessageImpl(message);
    default:
      // Type codes outside 1 to 7, for example 0 or 8, end decoding with this exception.
      throw new MessageQueueException("Invalid message type: " + messageType);
    }
  }

  /**
   * Writes the raw WireMessage content with no checksum; message must be set, which PeekMessage
   * checks with hasSetupMessage first.
   */
  public final void writeToMessage(DataByteArrayOutputStream messageBody) throws IOException {
    message.writeContent(messageBody);
  }

  /**
   * Does not clear the decode flag, so a message set after getMessage has already decoded once is
   * returned without being decoded.
   */
  public final void setMessage(WireMessage message) {
    this.message = message;
  }
}
