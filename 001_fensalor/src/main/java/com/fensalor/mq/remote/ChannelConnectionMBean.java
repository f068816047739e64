/*
 * Management view of a ChannelConnection: priority factor, block bandwidth limits, channel count,
 * idle timeout and using counter, readable and partly tunable at runtime.
 */
package com.fensalor.mq.remote;

public interface ChannelConnectionMBean extends AbstractConnectionMBean{

    float getPriorityFactor();

    void setPriorityFactor(float priorityFactor);

    void setBlockBandWidth(int blockBandWidth);

    int getBlockBandWidth();

    void setMinBlockBandWidth(int minBlockBandWidth);

    int getMinBlockBandWidth();

    int getChannelCount();

    long getIdleTimeout();

    void setIdleTimeout(long timeout);

    int getUsingCounter();

}
