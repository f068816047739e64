/*
 * Pairs one destination with an optional message selector and delegates depth, count, poll, accept
 * and store to that destination. It keeps the handle returned by the last store until enableHandle
 * hands it back to the destination, which lets a policy store to every target before making any
 * copy active.
 */
package com.fensalor.mq.dispatch;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.MessageSelector;

public class DispatchItem {

    private AMQDestination target;
    /**
     * Set by store and cleared by enableHandle. A second store before enableHandle overwrites the
     * first handle, which is then never enabled through this item.
     */
    private MessageHandle newHandle = null;
    private MessageSelector selector;

    public DispatchItem(AMQDestination target_) {
        this(target_, null);
    }

    public DispatchItem(AMQDestination target_, MessageSelector selector) {
        this.target = target_;
        this.selector = selector;
    }

    public AMQDestination getTarget() {
        return target;
    }

    public void setDispatchTarget(AMQDestination target_) {
        this.target = target_;
    }

    public String getTargetName() {
        return this.target.getDestinationName();
    }

    public void store(WireMessage message) throws MessageQueueException {
        this.newHandle = this.target.store(message);
    }

    /**
     * Enables at most once per store, because the handle is nulled after use. A call with nothing
     * pending is a no-op.
     */
    public void enableHandle() {
        if (this.newHandle != null) {
            this.target.enableHandle(this.newHandle);
            this.newHandle = null;
        }
    }

    public int getDepth() {
        return target.getDepth();
    }

    public long getMessageCount() throws MessageQueueException{
        return target.getMessageCount();
    }

    public WireMessage poll() throws MessageQueueException{
        return target.poll();
    }

    public MessageSelector getSelector() {
        return selector;
    }

    public void setSelector(MessageSelector selector) {
        this.selector = selector;
    }

    /**
     * A null selector lets every message through. Otherwise the selector's verdict decides.
     */
    public boolean isMessageSelected(WireMessage message) {
        if (this.selector != null && !this.selector.isSelected(message))
            return false;
        return true;
    }

    boolean accept(MessageHandle mh) {
        return target.accept(mh);
    }

}
