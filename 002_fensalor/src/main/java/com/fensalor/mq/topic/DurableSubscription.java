/*
 * Represents a durable topic subscription whose messages are held in a local queue built from its
 * config, and which is attached to one or more topic brokers. start parses the selector, starts
 * the queue and re-registers with every known broker, adding a topic consumer for each; stop
 * undoes this for brokers that still target the subscription. Queue operations are delegated to
 * the local queue, and the transactional ones first require the running state. Only the names,
 * pattern, selector and config are serialized; after deserialization setServer and init restore
 * the server, logger and running flag.
 */
package com.fensalor.mq.topic;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.config.resource.PublisherConfig;
import com.fensalor.mq.config.resource.TopicConfig;
import com.fensalor.mq.container.MQMicroContainer;
import com.fensalor.mq.dispatch.DispatchList;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.AMQDestination;
import com.fensalor.mq.queue.ListenerHandle;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.MessageQueueListener;
import com.fensalor.mq.selector.JmsUtils;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.server.MQConsumer;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.server.MessageStats;
import com.fensalor.mq.transaction.TransactionId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.transaction.xa.Xid;

/**
 * 持久订阅器,持久订阅器有两个状态,停止与启动.
 * 
 * 当停止时,应该注销所有相关的订阅
 */
public final class DurableSubscription implements Serializable, AMQDestination {
    private static final long serialVersionUID = 3513936752693907531L;

    /**
     * Serialized identity and filter settings; setConfig replaces the pattern and selector.
     */
    private String durableName, clientId, topicPattern, messageSelector;
    private DurableSubscriberConfig config;

    /**
     * The fields below are transient and exist only at runtime.
     */
    private transient MQServer server;
    private transient Logger log;
    private transient List<TopicBroker> brokers;
    private transient MessageSelector selector;
    private transient LocalQueue durableQueue;
    /**
     * Field initializers do not run during deserialization, which is why init recreates this flag.
     */
    private transient AtomicBoolean running = new AtomicBoolean();
    
    /** 用于创建一个新的durable subscripber */
    public DurableSubscription(MQServer server, String durableName,
            String clientId, String topicPattern, String messageSelector,
            DurableSubscriberConfig config) throws MessageQueueException {

        this.server = server;
        this.log = Logger.getLogger("JMS.durable." + durableName);
        this.durableName = durableName;
        this.clientId = clientId;
        this.topicPattern = topicPattern;
        this.messageSelector = messageSelector;
        this.config = config;
        
        // The queue manager is taken from MQServer.getInstance(), not from the server argument.
        this.durableQueue = MQServer.getInstance().getLocalQueueManager().createQueue(config);
    }

    public String getDurableQueueName() {
        return this.durableQueue.getQueueName();
    }
    
    public static boolean eq(String s1, String s2) {
        // Null-safe equality: two nulls count as equal.
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * 反序列化时set server and logger
     */
    public void setServer(MQServer server) {
        this.server = server;
        // durableName is serialized, so the logger name matches the one used at construction.
        this.log = Logger.getLogger("JMS.durable." + durableName);
    }
    
    public void init() {
        // Fresh flag in the stopped state, so the next start performs its setup.
        this.running = new AtomicBoolean();
    }

    public String getDurableName() {
        return this.durableName;
    }

    public String getClientID() {
        return this.clientId;
    }

    public String getTopicPattern() {
        return this.topicPattern;
    }

    public boolean isTopicSubscribed(String topicName) {
        // Before any brokers are set or started, no topic counts as subscribed.
        if (brokers == null) {
            return false;
        }
        
        boolean bool = false;
        for (TopicBroker broker : brokers) {
            if (broker.getTopicName().equals(topicName)) {
                bool = true;
                break;
            }
        }
        
        return bool;
    }
    
    public String getMessageSelector() {
        return this.messageSelector;
    }
    
    public String getSubscriptionName() {
        // This name also serves as the destination name and as the dispatch-list target key
        // checked by stop, stopTopic and deleteTopic.
        return DurableSubscriberConfig.makeSubscriptionName(this.durableName, this.clientId);
    }

    /**
     * The subscription must have been completely initialized before start() can
     * be called.
     */
    public void start() throws Exception {
        // Only the call that flips the flag from false to true does setup; a repeated start just
        // logs.
        if (running.compareAndSet(false, true)) {
            // Create the selector
            try {
                // The selector is re-parsed on every start, so a selector changed by setConfig
                // takes effect here; a parse error surfaces as MessageQueueException.
                this.selector = JmsUtils.createMessageSelector(messageSelector);
            } catch (ParseException ex) {
                throw new MessageQueueException(ex.getMessage(), ex);
            }
            
            durableQueue.start();
            // reattach this durable subscriber to the corresponding topics.
            TopicManager tm = server.getTopicManager();
            // First start with no known brokers: an empty list that addBroker fills later.
            // Otherwise brokers supplied through setBrokers are re-subscribed with the new
            // selector and each adds one topic consumer.
            if (this.brokers == null) {
                this.brokers = new ArrayList<TopicBroker>();
            } else {
                for (TopicBroker broker : this.brokers) {
                    broker.addSubscriber(this, this.selector);
                    tm.addTopicConsumer(broker.getTopicName());
                }
            }
        }
        
        log.debug("Durable subscription started");
    }

    public DurableSubscriberConfig getConfig() {
        return this.config;
    }
    
    public void setConfig(DurableSubscriberConfig config) throws MessageQueueException {
        // Config may only change while stopped, so a running subscription never sees its pattern
        // or selector swapped.
        if (this.running.get()) {
            throw new MessageQueueException("can not update config while running!");
        }
        this.config = config;
        this.topicPattern = config.getTopicPattern();
        this.messageSelector = config.getMessageSelector();
    }

    public void stop() {
        // Only the call that flips the flag from true to false tears down; a repeated stop just
        // logs.
        if (running.compareAndSet(true, false)) {
            if (durableQueue != null) {
                try {
                    // A failure here is logged, not thrown, so broker detachment below still
                    // happens.
                    this.durableQueue.stop();
                } catch (Exception ex) {
                    log.error("Exception stopping durable subscription", ex);
                }
            }
            
            if (brokers != null) {
                TopicManager tm = server.getTopicManager();
                for (TopicBroker broker : this.brokers) {
                    // Only brokers whose dispatch list still holds this subscription are detached,
                    // so removeTopicConsumer stays paired with an earlier registration.
                    if (broker.getDispatchList().hasTarget(getSubscriptionName())) {
                        broker.removeSubscriber(this);
                        tm.removeTopicConsumer(broker.getTopicName());
                    }
                }
            }
        }
        
        log.debug("Durable subscription stopped");
    }

    public void stopTopic(String topicName) {
        // Unlike stop, this detaches from a single topic and keeps the broker in the list, so a
        // later start reattaches it.
        synchronized (this) {
            if (brokers != null) {
                TopicManager tm = server.getTopicManager();
                for (int i = 0; i < this.brokers.size(); i++) {
                    TopicBroker broker = this.brokers.get(i);
                    if (topicName.equals(broker.getTopicName())) {
                        if (broker.getDispatchList().hasTarget(getSubscriptionName())) {
                            broker.removeSubscriber(this);
                            tm.removeTopicConsumer(broker.getTopicName());
                        }
                        // Only the first broker with a matching name is handled.
                        break;
                    }
                }
            }
        }
    }

    public void deleteTopic(String topicName) throws MessageQueueException {
        synchronized (this) {
            if (brokers != null) {
                // removeSubscriber topic
                TopicManager tm = server.getTopicManager();
                // The index-based loop lets the matching entry be removed and then exit at once,
                // so the shifted indices are never read.
                for (int i = 0; i < this.brokers.size(); i++) {
                    TopicBroker broker = this.brokers.get(i);
                    if (topicName.equals(broker.getTopicName())) {
                        this.brokers.remove(i);
                        if (broker.getDispatchList().hasTarget(getSubscriptionName())) {
                            broker.removeSubscriber(this);
                            tm.removeTopicConsumer(broker.getTopicName());
                        }
                        break;
                    }
                }
                
                // 如果brokers列表为空,则从主题管理器中删除自己
                if (this.brokers.isEmpty()) {
                    try {
                        tm.removeResource(new DurableSubscriberConfig(getDestinationName()));
                    } catch (Exception e) {
                        // Any failure while removing the resource is reported as a
                        // MessageQueueException.
                        throw new MessageQueueException("durable subscriber " +
                            "deleting fails");
                    }
                }
            }
        }
    }
    
    public void delete() throws MessageQueueException {
        // Stopping first detaches from brokers before the queue goes away.
        stop();
        
        if (this.durableQueue != null) {
            try {
                this.durableQueue.delete();
            } finally {
                // Nulled even if delete throws, so a later stop skips the queue.
                this.durableQueue = null;
            }
        }
        
        // 从已注册的受管主题中删除本订阅
        if (this.brokers != null) {
            for (TopicBroker broker : this.brokers) {
                // A PublisherConfig is built only to get the object name under which the managed
                // topic is registered in the container.
                TopicConfig cfg = new PublisherConfig(broker.getTopicName());
                MQMicroContainer container = this.server.getMQMicroContainer();
                if (container.isRegistered(cfg.getObjectName())) {
                    ManagedTopic topic = (ManagedTopic)container.getManagedObject(cfg.getObjectName());
                    topic.removeSubscriber(this.getSubscriptionName());
                }
            }
            
            // Cleared after the loop so every managed topic is visited first.
            this.brokers.clear();
        }
        log.debug("Durable subscription removed");
    }

    public TransactionId createTransaction(Xid xid) throws MessageQueueException {
        // Transactional calls require the running state; the plain delegations further down do not
        // check it.
        checkState();
        return this.durableQueue.createTransaction(xid);
    }

    public void putMessage(TransactionId txid, WireMessage wireMsg) {
        // Should never be called
        throw new UnsupportedOperationException();
    }

    public WireMessage getMessageNoWait(TransactionId txid) throws MessageQueueException {
        checkState();
        return durableQueue.getMessageNoWait(txid);
    }

    public ListenerHandle listenMessage(MessageQueueListener listener, TransactionId txid,
            long ownerId, long minWaitTime) throws MessageQueueException {
        // No running-state check here, unlike getMessageNoWait.
        return durableQueue.listenMessage(listener, txid, null, ownerId, minWaitTime);
    }

    public int prepare(TransactionId txid) throws MessageQueueException {
        checkState();
        return durableQueue.prepare(txid);
    }

    public void commit(TransactionId txid, boolean onePhase)
            throws MessageQueueException {
        checkState();
        durableQueue.commit(txid, onePhase);
    }

    public void rollback(TransactionId txid) throws MessageQueueException {
        // Rolling back while stopped is skipped with a debug log instead of the exception commit
        // would raise.
        if (running.get()) {
            durableQueue.rollback(txid);
        } else {
            log.debug("Rollback stopped durable subscription");
        }
    }

    public String[] getTopicNames() {
        if (this.brokers == null) {
            // null when brokers were never set, an empty array when the list is empty.
            return null;
        }
        
        List names = new ArrayList();
        for (TopicBroker broker : this.brokers) {
            names.add(broker.getTopicName());
        }
        
        return (String[])names.toArray(new String[0]);
    }

    public void recover(TransactionId txid) throws MessageQueueException {
        checkState();
        durableQueue.recover(txid);
    }

    private void checkState() throws MessageQueueException {
        // Used by the transaction and receive calls so a stopped subscription rejects them with an
        // exception.
        if (!running.get()) {
            throw new MessageQueueException("Durable subscription is stopped");
        }
    }

    // Delegation to local queue
    public void enableHandle(MessageHandle handle) {
        durableQueue.enableHandle(handle);
    }

    public int getDepth() {
        return durableQueue.getDepth();
    }

    public long getMessageCount() throws MessageQueueException {
        return durableQueue.getMessageCount();
    }

    public String getDestinationName() {
        // Same value as getSubscriptionName.
        return getSubscriptionName();
    }

    public WireMessage poll() throws MessageQueueException {
        return durableQueue.poll();
    }

    public MessageHandle store(WireMessage wireMsg)
            throws MessageQueueException {
        return durableQueue.store(wireMsg);
    }

    public boolean accept(MessageHandle handle) {
        return durableQueue.accept(handle);
    }

    public LocalQueue getDeadLetterQueue() {
        return durableQueue.getDeadLetterQueue();
    }

    public DispatchList getDispatchList() {
        return durableQueue.getDispatchList();
    }

    public MessageStats getMessageStats() {
        return durableQueue.getMessageStats();
    }

    public LocalQueue getDurableQueue() {
        return durableQueue;
    }

    public boolean waitReadable(long waitTime) throws Exception {
        return durableQueue.waitReadable(waitTime);
    }

    public boolean waitWriteable(long waitTime) throws Exception {
        return durableQueue.waitWriteable(waitTime);
    }
    
    public void initSelfActivation() {
        durableQueue.initSelfActivation();
    }
    
    public void releaseSelfActivation() {
        durableQueue.releaseSelfActivation();
    }

    public void addConsumer(MQConsumer consumer) {
        this.durableQueue.addConsumer(consumer);
    }

    public int getConsumerCount() {
        return this.durableQueue.getConsumerCount();
    }

    public void removeConsumer(MQConsumer consumer) {
        this.durableQueue.removeConsumer(consumer);
    }

    /**
     * 当订阅器启动时,为该订阅器加入一个主题代理
     */
    public void addBroker(TopicBroker broker) throws MessageQueueException {
        // Requires the running state, which also means start has made the list non-null; a broker
        // already present (by equals) is not added again.
        checkState();
        if(!this.brokers.contains(broker)) {
            this.brokers.add(broker);
        }
    }

    /**
     * set the list of topic broker which the durable subscriber registered to
     */
    public void setBrokers(List<TopicBroker> brokers) {
        // A null argument returns to the unset state, which start turns into an empty list;
        // otherwise the list is copied, so later changes by the caller do not reach it.
        if (brokers == null) {
            this.brokers = null;
        } else {
            this.brokers = new ArrayList<TopicBroker>(brokers);
        }
    }
    
    public void notifyAllWaitable() {
        durableQueue.notifyAllWaitable();
    }
}
