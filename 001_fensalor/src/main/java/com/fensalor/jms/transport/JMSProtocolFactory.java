/*
 * Turns a numeric protocol unit type read off the wire into a new, empty JMSProtocolUnit subclass
 * instance. Every type code declared in JMSProtocolUnit has a case. Each case builds the unit with
 * its no-argument constructor, so the returned object holds default field values until its read
 * methods fill it. getProtocolMask reports a fixed value under the ProtocolFactory contract.
 */
package com.fensalor.jms.transport;

import static com.fensalor.jms.transport.JMSProtocolUnit.*;

import com.fensalor.mq.transport.ProtocolFactory;
import com.fensalor.mq.transport.ProtocolUnit;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JMSProtocolFactory implements ProtocolFactory {
  /**
   * Equal to AUTHENTICATE, the lowest type code in JMSProtocolUnit.
   */
  private static final int MASK = 0x40;
  AtomicInteger costTime = new AtomicInteger();
  AtomicLong time = new AtomicLong();
  
  /**
   * Each call returns a distinct new instance, so no unit object is shared between decodes.
   */
  public ProtocolUnit createProtocolUnit(int type) throws IOException {
    switch (type) {
    case AUTHENTICATE:
      return new Authenticate();
    case SET_CLIENT_ID:
      return new SetClientID();
    case START_CONNECTION:
      return new StartConnection();
    case STOP_CONNECTION:
      return new StopConnection();
    case CLOSE_CONNECTION:
      return new CloseConnection();
    case CREATE_SESSION:
      return new CreateSession();
    case CLOSE_SESSION:
      return new CloseSession();
    case CREATE_CONSUMER:
      return new CreateConsumer();
    case CREATE_DURABLE_CONSUMER:
      return new CreateDurableConsumer();
    case CLOSE_CONSUMER:
      return new CloseConsumer();
    case START_CONSUMER:
      return new StartConsumer();
    case STOP_CONSUMER:
      return new StopConsumer();
    case SEND_MESSAGE:
      return new SendMessage();
    case RECEIVE_MESSAGE:
      return new ReceiveMessage();
    // RECEIVE_MESSAGE_WITH_SELECTOR (0x60) maps to the ReceiveMessage subclass that appends a
    // selector to the request.
    case RECEIVE_MESSAGE_WITH_SELECTOR:
      return new ReceiveMessageWithSelector();
    case LISTEN_MESSAGE:
      return new ListenMessage();
    case CANCEL_LISTENER:
      return new CancelListener();
    case DELIVER_MESSAGE:
      return new DeliverMessage();
    case CREATE_BROWSER:
      return new CreateBrowser();
    case CLOSE_BROWSER:
      return new CloseBrowser();
    case PEEK_MESSAGE:
      return new PeekMessage();
    case SESSION_PREPARE:
      return new SessionPrepare();
    case SESSION_COMMIT:
      return new SessionCommit();
    case SESSION_ROLLBACK:
      return new SessionRollback();
    case SESSION_ACKNOWLEDGE:
      return new SessionAcknowledge();
    case SESSION_RECOVER:
      return new SessionRecover();
    case CREATE_TEMPORARY_QUEUE:
      return new CreateTemporaryQueue();
    case DELETE_TEMPORARY_QUEUE:
      return new DeleteTemporaryQueue();
    case CREATE_TEMPORARY_TOPIC:
      return new CreateTemporaryTopic();
    case DELETE_TEMPORARY_TOPIC:
      return new DeleteTemporaryTopic();
    case DELETE_DURABLE_SUBSCRIPTION:
      return new DeleteDurableSubscription();
    case FETCH_MESSAGE_BATCHING:
      return new FetchMessageBatching();
    // Any code without a case fails here; for example 0x5E has no constant, so type 94 raises
    // "Invalid object type: 94".
    default: throw new IOException("Invalid object type: " + type);
    }
  }
  
  public int getProtocolMask() {
    return MASK;
  }
}
