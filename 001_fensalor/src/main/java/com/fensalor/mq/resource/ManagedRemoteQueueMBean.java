/*
 * Management view of a queue that sends to a remote destination: remote router and destination
 * names, binding linker URL, destination type, two-phase transfer flag, limits on unacknowledged
 * count and size, and transport priority, all read-write, plus statistics.
 */
package com.fensalor.mq.resource;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.config.resource.RemoteQueueConfig;

public interface ManagedRemoteQueueMBean<T extends RemoteQueueConfig> extends ManagedQueueMBean<T>, StatisticsProvider {
    /**
     * Redeclares the inherited clearAllMessages with the same signature.
     */
    int clearAllMessages() throws Exception;

    String getRemoteRouter();

    void setRemoteRouter(String remoteRouter);

    String getRemoteDest();

    void setRemoteDest(String remoteDest);

    String getBindingLinker();

    void setBindingLinker(String linkerUrl);

    DestType getDestType();

    void setDestType(DestType destType);

    boolean isTwoPhaseTransfer();

    void setTwoPhaseTransfer(boolean twoPhaseTransfer);

    int getMaxUnAckCount();

    void setMaxUnAckCount(int maxUnAckCount);

    long getMaxUnAckSize();

    void setMaxUnAckSize(long maxUnAckSize);

    void setTransportPriority(int transportPriority);

    int getTransportPriority();
}
