/*
 * Maps each routing type code to an empty instance of the matching protocol unit class and reports
 * a protocol mask. Each unit's getType returns the same constant that selects it here.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.transport.ProtocolFactory;
import com.fensalor.mq.transport.ProtocolUnit;

import java.io.IOException;

public class RoutingProtocolFactory implements ProtocolFactory {

  @Override
  public ProtocolUnit createProtocolUnit(int type)
      throws IOException {
    // Codes 138 to 143, and any other value not listed, fall through to the IOException below.
    switch (type) {
    case HANDSHAKE:
      return new Handshake();
    case HANDSHAKE_FINISHED:
      return new HandshakeFinished();
    case ADD_ROUTE:
      return new AddRoute();
    case REMOVE_ROUTE:
      return new RemoveRoute();
    case ADVERTISE_QUEUE:
      return new AdvertiseQueue();
    case UNADVERTISE_QUEUE:
      return new UnadvertiseQueue();
    case FORWARD_MESSAGE:
      return new ForwardMessage();
    case ROUTE_CONNECTED:
      return new RouteConnected();
    case ROUTE_DISCONNECTED:
      return new RouteDisconnected();
    case FORWARD_CONFIRM_MESSAGE:
      return new ConfirmMessage();
    case COORDINATOR_MESSAGE:
      return new CoordinatorMessage();
    case ROUTING_EXCHANGE:
      return new RoutingExchange();
    default:
      break;
    }
    throw new IOException("Invalid object type: " + type);
  }

  @Override
  public int getProtocolMask() {
    // MASK is 1 << 7, which is 128. Every type code here lies between 128 and 145, so each has
    // that bit set; for example, 145 is 128 + 17.
    return MASK;
  }

  public static final int HANDSHAKE = 128;

  public static final int HANDSHAKE_FINISHED = 129;

  public static final int ADD_ROUTE = 130;

  public static final int REMOVE_ROUTE = 131;

  public static final int ADVERTISE_QUEUE = 132;

  public static final int UNADVERTISE_QUEUE = 133;

  public static final int FORWARD_MESSAGE = 134;

  public static final int ROUTE_CONNECTED = 135;

  public static final int ROUTE_DISCONNECTED = 136;

  public static final int FORWARD_CONFIRM_MESSAGE = 137;

  /**
   * The codes jump from 137 to 144 here, and the values in between have no unit.
   */
  public static final int COORDINATOR_MESSAGE = 144;

  public static final int ROUTING_EXCHANGE = 145;

  private static final int MASK = 1 << 7;
}
