/*
 * Reads one message from a local queue under a transaction and copies it to each target that
 * accepts its handle and matches its selector. Instead of discarding, it waits on each target in
 * turn until that target is writable. Unlike the two discard policies, QueueStoppedException and
 * InterruptedException pass straight out of the fetch, and interruption passes out of the store
 * loop. This lets DispatchList end its thread, though the transaction is then left uncommitted and
 * earlier handles are not enabled. readyForDispatching reports whether every target is still below
 * its depth.
 */
package com.fensalor.mq.dispatch;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueStoppedException;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import java.util.ArrayList;
import java.util.Collection;

public class WaitForALLAvailable extends DispatchPolicy {

    /**
     * An instance of this class represents a policy for dispatching messages.
     * A wait for all dispatch policy will be used when dispatching a message to all potential targets.
     * If any target is not enable to receive the message, the policy will wait(or say the thread will be blocked)
     */
    private int delay = 3000;

    /**
     * @return the delay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void dispatch(LocalQueue queue, Collection<DispatchItem> target)
            throws MessageQueueException, InterruptedException {
        final MQTransaction _transa = new QueueTransactionFactory(queue).createTransaction(null);
        WireMessage message = null;
        WireMessage tmp = null;
        while (message == null) {
            try {
                if (queue.waitReadable(-1)) {
                    tmp = queue.getMessageNoWait(_transa.getTransactionId());
                    message = tmp;
                }
            } catch(QueueStoppedException qe) {
                // Both are rethrown unwrapped so DispatchList's catch clauses can recognise them
                // and stop dispatching. Every other failure is wrapped.
                throw qe;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception _e) {
                throw new MessageQueueException("exception occured while fetching message!", _e);
            }
        }

        Collection<DispatchItem> currentTargets = null;
        synchronized (target) {
            currentTargets = new ArrayList<DispatchItem>(target);
        }
        for (DispatchItem item : currentTargets) {
            try {
                if (item.accept(message.getMessageHandle())  && item.isMessageSelected(message)) {
                    // waitWriteable(-1) blocks on this target before the next one is tried, so one
                    // full target delays delivery to all later ones. If it returns false, this
                    // target gets no copy.
                    if (item.getTarget().waitWriteable(-1)) {
                        item.store(WireMessageUtils.createWireMessage(message));
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt here skips the enable pass and the commit, including for targets
                // already stored to.
                throw e;
            } catch(Exception _e) {
                // Other per-target failures are logged only at debug level, and dispatch goes on
                // to the remaining targets.
                queue.getLog().debug("dispatch target " + item.getTargetName() + " occured exception while dispatching", _e);
            }
        }
        for (DispatchItem item : currentTargets) {
            item.enableHandle();
        }
        _transa.commit(true);
        tmp = null;
    }

    public int getType() {
        return 2;
    }

    public boolean readyForDispatching(DispatchList dispatchList) {
        // ready stays true when the list has no targets.
        boolean ready = true;
        for (DispatchItem item : dispatchList.getDispatchTargets().values()) {
            try {
                // The check fails as soon as any target is full. For example, depth 100 with 100
                // messages makes the whole list not ready.
                if (item.getMessageCount() >= (long) item.getDepth()) {
                    ready = false;
                    break;
                }
            } catch(MessageQueueException e) {
                dispatchList.getQueue().getLog().debug(item.getTargetName() + " occuers exception when dispatching message", e);
                continue;
            }
        }
        return ready;
    }
}
