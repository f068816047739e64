/*
 * Contract for enqueue admission policies: acceptMessage decides, possibly after waiting, whether
 * a message may enter; notifyAllDispatch wakes waiters; and getName identifies the policy.
 */
package com.fensalor.mq.queue.policy;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;

import java.io.Serializable;

public interface EQPolicy extends Serializable {
    public boolean acceptMessage(WireMessage msg) throws MessageQueueException;

    public void notifyAllDispatch();

    public String getName();
}
