/*
 * Withdraws an advertised destination. It overrides no serialization method, so its body is just
 * what AdvertiseOperation writes, with no priority or weight as AdvertiseQueue has.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.transport.AdvertiseOperation;

public class UnadvertiseQueue extends AdvertiseOperation {

  /**
   * Create UnadvertiseQueue.
   */
  UnadvertiseQueue() {
    /* empty */
  }

  /**
   * Create UnadvertiseQueue.
   */
  public UnadvertiseQueue(DestinationRef dest) {
    super(dest);
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.UNADVERTISE_QUEUE;
  }
}
