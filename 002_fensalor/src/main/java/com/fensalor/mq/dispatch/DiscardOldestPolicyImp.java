/*
 * Reads one message from a local queue under a transaction and copies it to each target that
 * accepts its handle and matches its selector. When a target is full, it evicts that target's
 * oldest message first, so the new copy always fits. The method blocks until a message arrives,
 * snapshots the target collection and stores the copies. It then enables the new handles in a
 * second pass and commits. Its type code 1 is also what DispatchPolicy.create falls back to for
 * unknown codes.
 */
package com.fensalor.mq.dispatch;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import java.util.ArrayList;
import java.util.Collection;

public class DiscardOldestPolicyImp extends DispatchPolicy {

    public int getType() {
        return 1;
    }

    public void dispatch(LocalQueue queue,
            final Collection<DispatchItem> dispatchTargets)
            throws MessageQueueException {
        final MQTransaction _transa = new QueueTransactionFactory(queue).createTransaction(null);
        WireMessage message = null;
        WireMessage tmp = null;
        // The loop repeats until waitReadable reports data and getMessageNoWait returns a message.
        // A fetch failure is wrapped and ends the call with the transaction uncommitted.
        while (message == null) {
            try {
                if (queue.waitReadable(-1)) {
                    tmp = queue.getMessageNoWait(_transa.getTransactionId());
                    message = tmp;
                }
            } catch (Exception _e) {
                throw new MessageQueueException("exception occured while fetching message!", _e);
            }
        }

        Collection<DispatchItem> currentTargets = null;
        synchronized (dispatchTargets) {
            currentTargets = new ArrayList<DispatchItem>(dispatchTargets);
        }
        for (DispatchItem item : currentTargets) {
            try {
                if (item.accept(message.getMessageHandle()) && item.isMessageSelected(message)) {
                    // Only bounded targets are trimmed. With depth 5 and count 5, one poll brings
                    // the count to 4 and the store brings it back to 5. A negative depth never
                    // polls.
                    if (item.getDepth() >= 0 && item.getMessageCount() >= item.getDepth()) {
                        item.poll();
                    }
                    item.store(WireMessageUtils.createWireMessage(message));
                }
            } catch (Exception _e) {
            	// A failed poll or store affects only this target. It is logged without the
            	// exception and dispatch goes on to the rest.
            	queue.getLog().warning("dispatch target " + item.getTargetName() + " occured exception while dispatching");
            }
        }
        // Enabling runs after all stores, just before the commit. Targets with no pending handle
        // are skipped inside enableHandle.
        for (DispatchItem item : currentTargets) {
            item.enableHandle();
        }
        _transa.commit(true);
        tmp = null;
    }

    @Override
    public boolean readyForDispatching(DispatchList list) {
        return true;
    }

}
