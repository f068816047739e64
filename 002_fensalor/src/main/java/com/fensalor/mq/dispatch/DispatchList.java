/*
 * Holds the dispatch targets of one local queue, keyed by destination name, and runs a dedicated
 * thread that calls the policy's dispatch over and over. Each call moves one message from the
 * queue to the current targets. start needs a queue and must come before stop. Only the queue-only
 * constructor registers this list with the queue. QueueStoppedException, interruption or any other
 * exception escaping dispatch ends the thread, while other policy failures are logged and the loop
 * continues.
 */
package com.fensalor.mq.dispatch;

import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.QueueStoppedException;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.util.DedicatedTaskRunner;
import com.fensalor.mq.util.Task;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchList {

    private Map<String, DispatchItem> dispatchTargets = new ConcurrentHashMap<String, DispatchItem>();

    private DispatchPolicy policy;

    private LocalQueue queue;

    private MessageSelector selector;

    private DedicatedTaskRunner dispatchTask;

    public Map<String, DispatchItem> getDispatchTargets() {
        return dispatchTargets;
    }

    /**
     * @return the selector
     */
    public MessageSelector getSelector() {
        return selector;
    }

    /**
     * @param selector the selector to set
     */
    public void setSelector(MessageSelector selector) {
        this.selector = selector;
    }

    public DispatchList(LocalQueue queue) {
        selector = null;
        // Type 2 selects WaitForALLAvailable, so this constructor defaults to blocking until each
        // target can take the message.
        this.policy =  DispatchPolicy.create(2);
        bind(queue);
    }

    /**
     * The queue stays null here, so setQueue must be called before start.
     */
    public DispatchList(DispatchPolicy policy) {
        this.policy = policy;
    }

    public boolean hasAnyTarget() {
        return !this.dispatchTargets.isEmpty();
    }

    private void bind(LocalQueue queue) {
        this.queue = queue;
        this.queue.setDispatchList(this);
    }

    /**
     * Unlike the queue-only constructor, this one does not call bind, so the queue is not given
     * this list.
     */
    public DispatchList(LocalQueue queue, DispatchPolicy policy) {
        this.queue = queue;
        this.policy = policy;
    }

    public void addTarget(AMQDestination target) throws MessageQueueException {
        if (target == null) {
            throw new MessageQueueException("dispatch target could not be null");
        }
        // With a null selector, the item passes every message.
        this.addTarget(target, null);
    }

    public void addTarget(AMQDestination target, MessageSelector selector) {
        // This overload silently ignores a null target, whereas the one-argument overload throws.
        if(target == null)
            return ;
    	target.initSelfActivation();
        synchronized (this.dispatchTargets) {
            // Items are keyed by destination name, so adding a target with the same name replaces
            // the earlier item and its selector.
            this.dispatchTargets.put(target.getDestinationName(), new DispatchItem(target, selector));
        }
    }

    private void doDispatch(LocalQueue queue, Collection<DispatchItem> targets)
            throws MessageQueueException, InterruptedException {
        // QueueStoppedException and InterruptedException are rethrown so the thread can end. Any
        // other exception from the policy is logged here, and the next iteration still runs.
        try {
            this.policy.dispatch(queue, targets);
        } catch (QueueStoppedException e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception ex) {
            this.queue.getLog().warning("exception occured while dispatching", ex);
        }
    }

    public boolean isEmpty() {
        return this.dispatchTargets.isEmpty();
    }

    public DispatchPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(DispatchPolicy policy) {
        this.policy = policy;
    }

    public LocalQueue getQueue() {
        return this.queue;
    }

    public void setQueue(LocalQueue queue) {
        this.queue = queue;
    }

    public void start() throws MessageQueueException {
        this.queue.initSelfActivation();
        this.dispatchTask = new DedicatedTaskRunner(new Task() {
            // Returning true keeps the runner iterating and false ends it. The live values view is
            // passed on, and each policy copies it before use.
            public boolean iterate() {
                try {
                    doDispatch(queue, dispatchTargets.values());
                } catch (QueueStoppedException e) {
                    return false;
                } catch (InterruptedException e) {
                    return false;
                } catch (Exception _e) {
                    queue.getLog().error("exception occured while dispatching!", _e);
                    return false;
                }
                return true;
            }
        }, "topic: " + this.queue.getDestinationName() + " dispatching thread", 5, true);
        try {
            // wakeup starts the runner. An interrupt during the call is wrapped as a
            // MessageQueueException.
            this.dispatchTask.wakeup();
        } catch (InterruptedException e) {
            throw new MessageQueueException("dispatch list starting error!", e);
        }
    }

    public void remove(AMQDestination destination) {
        synchronized (this.dispatchTargets) {
            this.dispatchTargets.remove(destination.getDestinationName());
        }
    }

    public boolean hasTarget(String targetName) {
        return this.dispatchTargets.containsKey(targetName);
    }

    public void remove(String targetName) {
        synchronized (this.dispatchTargets) {
            this.dispatchTargets.remove(targetName);
        }
    }

    public void stop() throws MessageQueueException {
        // dispatchTask exists only after start, so stop must follow start.
        this.dispatchTask.forceStop();
    }

}
