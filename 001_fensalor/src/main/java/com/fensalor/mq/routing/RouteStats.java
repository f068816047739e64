/*
 * Exposes routing activity as a J2EE Stats object whose counters are range statistics covering
 * handshakes, message traffic both ways and durable subscriptions.
 */
package com.fensalor.mq.routing;

import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.Stats;

/**
 * Interface for the route statistics
 *
 */

public interface RouteStats extends Stats {

    public RangeStatisticImpl getHandsShakeCount();
    
    public RangeStatisticImpl getForwardMessageCount();
     
    public RangeStatisticImpl getReceiveMessageCount();
    
    public RangeStatisticImpl getDurableSubscriptionCount();
}
