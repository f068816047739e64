/*
 * Keeps four named RangeStatisticImpl counters for one remote route, one each for handshakes,
 * forwarded messages, received messages and durable subscriptions. It exposes them both through
 * getters and through the generic Statistic array. The array built in the constructor fixes the
 * order used by getStatisticNames, getStatistics and toString. The add, remove and reset methods
 * delegate straight to the counters, so the getters and the Statistic view see the same objects.
 */
package com.fensalor.mq.routing;

import com.fensalor.management.statistics.RangeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

public class RouteStatsImpl implements Serializable, RouteStats {
    private static final long serialVersionUID = 2128013639661357193L;
    private final RangeStatisticImpl handsShakeCount = new RangeStatisticImpl("HandsShakeCount", "", "Number of shaking hands with the remote route ");
    private final RangeStatisticImpl forwardMessageCount = new RangeStatisticImpl("ForwardMessageCount", "", "Number of message forwarded to  the remote route");
    private final RangeStatisticImpl receiveMessageCout = new RangeStatisticImpl("ReceiveMessageCout", "", "Number of message received from  the remote route");
    private final RangeStatisticImpl durableSubscriptionCout = new RangeStatisticImpl("DurableSubscriptionCout", "", "Number of Durable Subscription   to  the remote route ");
    /**
     * Holds the same four counter objects as the fields, not copies, in the order handshake,
     * forward, receive, durable subscription.
     */
    private final Statistic[] statistics;

    public RouteStatsImpl() {
        statistics = new Statistic[] { handsShakeCount, forwardMessageCount, receiveMessageCout, durableSubscriptionCout };
    }

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = statistics[i].getName();
        }
        return names;
    }

    public Statistic[] getStatistics() {
        // clone copies only the array, so callers can reorder it without affecting this object but
        // still share the counters.
        return statistics.clone();
    }

    public Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; i++) {
            // This is a linear match on each statistic's own name; a null name throws, and an
            // unknown name returns null.
            if (name.equals(statistics[i].getName()))
                return statistics[i];
        }
        return null;
    }

    @Override
    public RangeStatisticImpl getHandsShakeCount() {
        return handsShakeCount;
    }

    @Override
    public RangeStatisticImpl getForwardMessageCount() {
        return forwardMessageCount;
    }

    public RangeStatisticImpl getReceiveMessageCout() {
        return receiveMessageCout;
    }

    public RangeStatisticImpl getDurableSubscriptionCout() {
        return durableSubscriptionCout;
    }
    
    public void addHandsShakeCount(int count) {
        handsShakeCount.add(count); 
     }

    public void addForwardMessageCount(int count) {
        forwardMessageCount.add(count);
    }

    public void addReceiveMessageCout(int count) {
        receiveMessageCout.add(count);
    }

    public void addDurableSubscriptionCout(int count) {
        durableSubscriptionCout.add(count);
    }

    public void removeHandsShakeCount(int count) {
        handsShakeCount.remove(count);
    }

    public void removeForwardMessageCount(int count) {
        forwardMessageCount.remove(count);
    }

    public void removeReceiveMessageCout(int count) {
         receiveMessageCout.remove(count);
    }

    public void removeDurableSubscriptionCout(int count) {
         durableSubscriptionCout.remove(count);
    }
    
    public void reset() {
        handsShakeCount.reset();
        forwardMessageCount.reset();
        receiveMessageCout.reset();
        durableSubscriptionCout.reset();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (Statistic st : statistics) {
            // The cast relies on every entry being a RangeStatisticImpl, which the constructor
            // guarantees; the output looks like "{[HandsShakeCount:3][ForwardMessageCount:0]...}".
            RangeStatisticImpl impl = (RangeStatisticImpl)st;
            sb.append("[");
            sb.append(impl.getName() + ":" + impl.getCurrent());
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public RangeStatisticImpl getDurableSubscriptionCount() {
        return null;
    }

    @Override
    public RangeStatisticImpl getReceiveMessageCount() {
        return null;
    }

}
