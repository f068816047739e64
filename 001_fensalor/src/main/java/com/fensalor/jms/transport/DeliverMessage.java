/*
 * Carries one delivery to a consumer, tagged by a single byte: a message with its handle, a
 * transported exception, or nothing. The request layout is sessionId, consumerId, checkSumAlg, the
 * tag, then the payload for that tag. readRequest must consume fields in exactly the order
 * writeRequest emits them. In the message case the body goes through the shared writeWireMessage
 * and readWireMessage pair, which checksums it when checkSumAlg is not empty.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.jms.JMSException;

public class DeliverMessage extends JMSProtocolUnit {
  private int sessionId;
  private int consumerId;
  private MessageHandle handle;
  private WireMessage message;
  private Exception exception;
  private String checkSumAlg;
  private String checkSum;
  
  /**
   * Tag values written as one byte after checkSumAlg; readRequest rejects any other value, for
   * example a tag of 3, with an IOException.
   */
  public static final int NULL = 0;
  public static final int MESSAGE = 1;
  public static final int EXCEPTION = 2; 

  /**
   * Used by JMSProtocolFactory for DELIVER_MESSAGE; all fields stay at their defaults until
   * readRequest fills them.
   */
  DeliverMessage() {
    // nop
  }
  
  public DeliverMessage(int sessionId, int consumerId, MessageHandle handle, WireMessage message, String checkSumAlg) {
    this.sessionId = sessionId;
    this.consumerId = consumerId;
    this.handle = handle;
    this.message = message;
    this.exception = null;
    this.checkSumAlg = checkSumAlg;
  }
  
  public DeliverMessage(int sessionId, int consumerId, Exception exception, String checkSumAlg) {
    this.sessionId = sessionId;
    this.consumerId = consumerId;
    this.exception = exception;
    this.checkSumAlg = checkSumAlg;
  }
  
  public int getType() {
    return DELIVER_MESSAGE;
  }

  public int getSessionId() {
    return sessionId;
  }
  
  public int getConsumerId() {
    return consumerId;
  }
  
  public MessageHandle getMessageHandle() {
    return handle;
  }
  
  public WireMessage getMessage() {
    return message;
  }
  
  public Exception getException() {
    return exception;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream) throws IOException {
    ostream.writeInt(sessionId);
    ostream.writeInt(consumerId);
    ostream.writeUTF(checkSumAlg);
    // An exception takes precedence: if one is set, the tag is EXCEPTION even when a handle is
    // also present.
    if (exception != null) {
      ostream.writeByte(EXCEPTION);
      IOHelper.writeExtException(ostream, exception);
    } else if (handle == null) {
      ostream.writeByte(NULL);
    } else {
      ostream.writeByte(MESSAGE);
      handle.writeContent(ostream);
      // writeWireMessage emits the checksum string before the body, which is why readRequest reads
      // a UTF string ahead of readWireMessage.
      checkSum=writeWireMessage(message, checkSumAlg, ostream);
    }
  }

  protected void readRequest(DataByteArrayInputStream istream) throws IOException {
    sessionId = istream.readInt();
    consumerId = istream.readInt();
    checkSumAlg = istream.readUTF();
    switch (istream.readUnsignedByte()) {
    case NULL:
      handle = null;
      message = null;
      exception = null;
      break;
    case MESSAGE:
      handle = new MessageHandle().readContent(istream);
      checkSum=istream.readUTF();
      message = readWireMessage(checkSumAlg, checkSum,istream);
      exception = null;
      break;
    case EXCEPTION:
      handle = null;
      message = null;
      exception = (JMSException)IOHelper.readExtException(istream);
      break;
    default:
      throw new IOException("Invalid request");
    }
  }
}
