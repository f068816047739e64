/*
 * Extends the server channel MBean with inbound and outbound byte and message counters, each
 * increment returning a long.
 */
package com.fensalor.mq.channel;

import com.fensalor.jms.channel.JMSServerChannelMBean;

public interface Channel extends JMSServerChannelMBean {

    public long increaseInByteCount(long delta);

    public long increaseOutByteCount(long delta);

    public long increaseInMessageCount();

    public long increaseOutMessageCount();
}
