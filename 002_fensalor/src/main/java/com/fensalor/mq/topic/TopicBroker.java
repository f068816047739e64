package com.fensalor.mq.topic;

import com.fensalor.logging.Logger;
import com.fensalor.mq.dispatch.DispatchList;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.server.MQConsumer;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.store.MessageStore;
import com.fensalor.mq.transaction.TransactionId;

import javax.transaction.xa.Xid;

/**
 * A logical destination that represents a topic. A topic broker keeps track of
 * the current subscribers and messages sent to the topics. 
 */
public final class TopicBroker implements AMQDestination {
    /**
     * @param server the topic server
     * @param topicName the name of the topic
     * @param messageStore the message store for the topic
     */
    public TopicBroker(MQServer server, String topicName, MessageStore messageStore) {
	// Each topic logs under its own logger named after the topic.
	this(server, topicName, messageStore, Logger.getLogger("JMS.topic." + topicName));
    }

    /**
     * @param server the server
     * @param topicName the name of the topic
     * @param messageStore the message store for the topic
     * @param log the message logger
     */
    public TopicBroker(MQServer server, String topicName, MessageStore messageStore, Logger log) {
	this.server = server;
	this.topicName = topicName;
	// The broker owns one local queue, and the dispatch list is wired to it before any caller can
	// reach the broker.
	queue = new LocalQueue(server, topicName, messageStore, log);
	DispatchList dispatcher = new DispatchList(queue);
	queue.setDispatchList(dispatcher);
	this.log = log;
    }
    
    // ======================================================================
    // Public methods
    // ======================================================================
    /** Returns the local queue. */
    public LocalQueue getLocalQueue() {
	return queue;
    }

    /** Returns the name of the topic. */
    public String getTopicName() {
	return topicName;
    }

    /**
     * Get expiry check interval
     * 
     * @return Expiry check interval
     */
    public int getExpiryCheckInterval() {
	return queue.getExpiryCheckInterval();
    }

    /**
     * Set expiry check inteval
     * 
     * @param expiryCheckInterval Expiry check interval
     */
    public void setExpiryCheckInterval(int expiryCheckInterval) {
	queue.setExpiryCheckInterval(expiryCheckInterval);
    }

    /** Returns the stats info for the topic. */
    public MessageStats getStats() {
	return queue.getMessageStats();
    }

    /**
     * Set time to live
     *
     * @param timeToLive Time to live
     */
    public void setTimeToLive(long timeToLive) {
	queue.setTimeToLive(timeToLive);
    }

    /** Starts the broker. */
    public void start() throws Exception {
	// Starting is idempotent; a second call while running does nothing.
	synchronized(lock) {
	    if (running == false) {
		running = true;
		queue.start();
	    }
	}
    }

    /** Stops the broker. */
    public void stop() throws MessageQueueException {
	synchronized(lock) {
	    if (running) {
		// Durable subscriptions of this topic are stopped before the queue itself, while the
		// broker is still marked running.
		server.getTopicManager().stopDurableSubscriptions(topicName);
		running = false;
		queue.stop();
	    }
	}
    }

    /**
     * Get the dispatch list that contains all subscribers of the topic
     * broker
     * 
     * @return The dispatch list
     */
    public DispatchList getDispatchList() {
	return queue.getDispatchList();
    }

    /** Delete topic */
    public void delete() throws MessageQueueException {
	// Stop runs first so durable subscriptions and the queue are stopped before their data is
	// removed.
	stop();
	server.getTopicManager().removeDurableSubscriptions(topicName);
	queue.delete();
    }

    /** checks if the broker is running */
    private void checkState() throws MessageQueueException {
	// Transaction and put operations fail on a stopped broker; reads such as poll do not check
	// state.
	if (running == false) {
	    throw new MessageQueueException("Topic broker is stopped");
	}
    }

    /**
     * @param xid transaction Xid if any (null for non-transaction)
     */
    public TransactionId createTransaction(Xid xid) throws MessageQueueException {
	checkState();
	return queue.createTransaction(xid);
    }
    
    /**
     * @param id the transaction id of the message. The value is null for 
     *           non-transactional message.
     * @param message the message
     * @throws MessageQueueException if the message can't be saved
     */
    public void putMessage(TransactionId id, WireMessage message)
	throws MessageQueueException {
	checkState();
	queue.putMessage(id, message);
    }

    public int prepare(TransactionId id) throws MessageQueueException {
	checkState();
	return queue.prepare(id);
    }

    /**
     * @param id the transaction id
     * @param onePhase if true, only onePhase is required for the transaction
     * @throws MessageQueueException if the commit failed
     */
    public void commit(TransactionId id, boolean onePhase) throws MessageQueueException {
	checkState();
	queue.commit(id, onePhase);
    }

    /** @param id the transaction id */
    public void rollback(TransactionId id) throws MessageQueueException {
	checkState();
	queue.rollback(id);
    }

    // ======================================================================
    // The AMQDestination interface
    // ======================================================================
    /**
     * @param handle the message handle
     */
    public void enableHandle(MessageHandle handle) {
	queue.enableHandle(handle);
    }

    public int getDepth() {
	return queue.getDepth();
    }

    /** {@inheritDoc} */
    public long getMessageCount() throws MessageQueueException {
	return queue.getMessageCount();
    }

    /** {@inheritDoc} */
    public String getDestinationName() {
	return queue.getQueueName();
    }

    /**
     * Get the next message of the topic
     * 
     * @return The next message
     * @throws com.fensalor.mq.queue.MessageQueueException Get next message failed
     */
    public WireMessage poll() throws MessageQueueException {
	return queue.poll();
    }

    /**
     * Save message to message queue
     * 
     * @param request Wire message
     * @return The message handle
     * @throws com.fensalor.mq.queue.MessageQueueException Save message failed
     */
    public MessageHandle store(WireMessage request) throws MessageQueueException {
	return queue.store(request);
    }

    /**
     * Add a unconditional subscriber to send messages of the topic 
     * @param destination Subscriber
     */
    public void addSubscriber(AMQDestination destination)
	throws MessageQueueException {
	queue.getDispatchList().addTarget(destination);
    }

    /**
     * Add a conditional subscriber to send messages of the topic 
     * @param destination Subscriber
     * @param selector Subscriber selector
     */
    public void addSubscriber(AMQDestination destination, MessageSelector selector) {
	queue.getDispatchList().addTarget(destination, selector);
    }

    /**
     * Remove subscriber from dispatch list
     * 
     * @param destination Subscriber
     */
    public void removeSubscriber(AMQDestination destination) {
	queue.getDispatchList().remove(destination);
    }

    /**
     * Check whether the message can be accepted or not by dispatch list
     * 
     * @param handle Message handle
     */
    public boolean accept(MessageHandle handle) {
	return queue.accept(handle);
    }
    
    public boolean waitReadable(long timeout) throws Exception{
    	return queue.waitReadable(timeout);
    }

    /**
     * waiting for notifyAllWaitable();
     */
    public boolean waitWriteable(long timeout) throws Exception {
    	return queue.waitWriteable(timeout);
    }

    /**
     * Notify all threads waiting for sending messages
     */
    public void notifyAllWaitable() {
    	queue.notifyAllWaitable();
    }
    
    public void addConsumer(MQConsumer consumer) {
	queue.addConsumer(consumer);
    }
    
    public int getConsumerCount(){
    	return queue.getConsumerCount();
    }

    public void removeConsumer(MQConsumer consumer) {
	queue.removeConsumer(consumer);
    }
    
    public void initSelfActivation(){
    	queue.initSelfActivation();
    }
    
    public void releaseSelfActivation(){
    	queue.releaseSelfActivation();
    }
    
    // ======================================================================
    // Private fields
    // ======================================================================
    /** the mq server */
    private MQServer server;

    /** the topic name */
    private String topicName;
    /** the queue */
    private LocalQueue queue;
    /** the logger */
    private Logger log;
    /** the lock */
    private Object lock = new Object();
    /** if the queue is running */
    private boolean running = false;
}
