/*
 * Reads one message from a local queue under a transaction and copies it to each target that
 * accepts its handle and matches its selector. A target that is already at its depth gets no copy,
 * so the newest message is the one dropped. The method blocks until a message arrives and stores a
 * copy in each eligible target. It then enables each stored handle in a second pass and commits
 * the transaction last. Its type code 0 is the one DispatchPolicy.create maps to this class.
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

public class DiscardNewestPolicyImp extends DispatchPolicy {

    @Override
    public void dispatch(LocalQueue queue,
            final Collection<DispatchItem> dispatchTargets)
            throws MessageQueueException {

        final MQTransaction _transa = new QueueTransactionFactory(queue).createTransaction(null);
        WireMessage message = null;
        WireMessage tmp = null;
        // waitReadable can return false and getMessageNoWait can return null, so the loop retries
        // until it holds a message. Any exception here ends the call before any target is touched,
        // and the transaction is left uncommitted.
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
        // The copy is taken under the collection's monitor, so targets added or removed during
        // this dispatch only affect the next one.
        synchronized (dispatchTargets) {
            currentTargets = new ArrayList<DispatchItem>(dispatchTargets);
        }
        for (DispatchItem item : currentTargets) {
            try {
                if (item.accept(message.getMessageHandle()) && item.isMessageSelected(message)) {
                    // A negative depth means no limit. For example, with depth 10 and 10 messages
                    // stored, the copy is skipped for that target.
                    if (item.getDepth() < 0 || item.getMessageCount() < item.getDepth()) {
                        item.store(WireMessageUtils.createWireMessage(message));
                    }
                }
            } catch (Exception _e) {
                // One failing target is only logged, so the others still get the message. The
                // exception itself is not passed to the log.
                queue.getLog().warning("dispatch target " + item.getTargetName() + " occured exception while dispatching");
            }
        }
        // Handles are enabled only after every store has been tried. enableHandle does nothing for
        // a target that stored nothing.
        for (DispatchItem item : currentTargets) {
            item.enableHandle();
        }
        _transa.commit(true);
        tmp = null;
    }

    public int getType() {
        return 0;
    }

    @Override
    public boolean readyForDispatching(DispatchList list) {
        return true;
    }
}
