/*
 * Declares the type code of every JMS protocol unit, plus the routines that write and read a
 * WireMessage body with an optional checksum. Both routines choose their layout from checkSumAlg.
 * Callers therefore send checkSumAlg ahead of the body, and both sides must hold the same value.
 * Otherwise they would disagree on whether a writeByteArray32 array or the raw message content
 * follows. register passes a new JMSProtocolFactory to registerProtocol.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.CheckSumUtils;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;

public abstract class JMSProtocolUnit extends ProtocolUnit {
  public static final int AUTHENTICATE = 0x40;
  public static final int SET_CLIENT_ID = 0x41;
  public static final int START_CONNECTION = 0x42;
  public static final int STOP_CONNECTION = 0x43;
  public static final int CLOSE_CONNECTION = 0x44;
  
  public static final int CREATE_SESSION = 0x45;
  public static final int CLOSE_SESSION = 0x46;
  
  public static final int CREATE_CONSUMER = 0x47;
  public static final int CREATE_DURABLE_CONSUMER = 0x48;
  public static final int CLOSE_CONSUMER = 0x49;
  public static final int START_CONSUMER = 0x4A;
  public static final int STOP_CONSUMER = 0x4B;
  
  public static final int SEND_MESSAGE = 0x4C;
  public static final int RECEIVE_MESSAGE = 0x4D;
  /**
   * Out of sequence: 0x5E is skipped and this code sits after FETCH_MESSAGE_BATCHING.
   */
  public static final int RECEIVE_MESSAGE_WITH_SELECTOR = 0x60; 
  public static final int LISTEN_MESSAGE = 0x4E;
  public static final int CANCEL_LISTENER = 0x4F;
  public static final int DELIVER_MESSAGE = 0x50;
  
  public static final int CREATE_BROWSER = 0x51;
  public static final int CLOSE_BROWSER = 0x52;
  public static final int PEEK_MESSAGE = 0x53;
  
  public static final int SESSION_PREPARE = 0x54;
  public static final int SESSION_COMMIT = 0x55;
  public static final int SESSION_ROLLBACK = 0x56;
  public static final int SESSION_ACKNOWLEDGE = 0x57;
  public static final int SESSION_RECOVER = 0x58;
  
  public static final int CREATE_TEMPORARY_QUEUE = 0x59;
  public static final int DELETE_TEMPORARY_QUEUE = 0x5A;
  public static final int CREATE_TEMPORARY_TOPIC = 0x5B;
  public static final int DELETE_TEMPORARY_TOPIC = 0x5C;
  public static final int DELETE_DURABLE_SUBSCRIPTION = 0x5D;
  public static final int FETCH_MESSAGE_BATCHING = 0x5F;

  public static void register() {
    registerProtocol(new JMSProtocolFactory());
  }
  protected String writeWireMessage(WireMessage message, String checkSumAlg, DataByteArrayOutputStream ostream) throws IOException {
    String checkSum = null;
    if (!StringUtils.isEmpty(checkSumAlg)) {
      DataByteArrayOutputStream out = new DataByteArrayOutputStream(message.getMessageSize());
      message.writeContent(out);
      try {
        // The body is serialized into its own buffer so the checksum covers only the first
        // out.size() bytes; any CheckSumUtils failure is rethrown as MQIOException naming the
        // algorithm.
        checkSum = CheckSumUtils.checkSum(checkSumAlg, out.getBuffer(), 0, out.size());
      } catch (Exception e) {
        throw new MQIOException("Check Sum error:" + checkSumAlg, e);
      }
      ostream.writeUTF(checkSum);
      ostream.writeByteArray32(out.toByteArray());
    } else {
      // Without an algorithm checkSum is still null here; it is written anyway because readers
      // always read a checksum string before the body.
      ostream.writeUTF(checkSum);
      message.writeContent(ostream);
    }
    return checkSum;
  }
  /**
   * The caller must already have read the checksum string from the stream; it is validated only
   * when checkSumAlg is not empty.
   */
  protected WireMessage readWireMessage(String checkSumAlg, String checkSum, DataByteArrayInputStream istream) throws IOException{
    if (!StringUtils.isEmpty(checkSumAlg)) {
      byte[] bytes = istream.readByteArray32();
      try {
        CheckSumUtils.validateCheckSum(checkSumAlg, checkSum, bytes);
      } catch (Exception e) {
        throw new MQIOException("Validate checksum failed.", e);
      }
      // After validation the message is parsed from the extracted bytes rather than the outer
      // stream, which is already positioned past the array.
      istream = new DataByteArrayInputStream(bytes);
    }
    return new WireMessage().readContent(istream);

  }
}
