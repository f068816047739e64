/*
 * Client side of a JMS session, talking to the server through the connection's Requestor.
 * Creation, transaction, acknowledge and close requests go out as protocol units via request,
 * which turns MessageQueueException into JMSException. Consumers made here are kept by id. The
 * connection routes pushed deliveries to them through asyncReceiveMessage and fans its start and
 * stop out to them. A second path holds a local list of messages loaded by a connection consumer,
 * drained by run into the session's listener. Most operations first call checkState, which fails
 * once the session or its connection is closed.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.destination.ExtDestinationImpl;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TemporaryQueueImpl;
import com.fensalor.jms.destination.TemporaryTopicImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.message.MapMessageImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.message.ObjectMessageImpl;
import com.fensalor.jms.message.StreamMessageImpl;
import com.fensalor.jms.message.TextMessageImpl;
import com.fensalor.jms.transport.CloseSession;
import com.fensalor.jms.transport.CreateBrowser;
import com.fensalor.jms.transport.CreateConsumer;
import com.fensalor.jms.transport.CreateDurableConsumer;
import com.fensalor.jms.transport.CreateTemporaryQueue;
import com.fensalor.jms.transport.CreateTemporaryTopic;
import com.fensalor.jms.transport.DeleteDurableSubscription;
import com.fensalor.jms.transport.DeliverMessage;
import com.fensalor.jms.transport.SessionAcknowledge;
import com.fensalor.jms.transport.SessionCommit;
import com.fensalor.jms.transport.SessionPrepare;
import com.fensalor.jms.transport.SessionRecover;
import com.fensalor.jms.transport.SessionRollback;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.message.Acknowledgable;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.transport.Requestor;
import com.fensalor.mq.util.DestinationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.transaction.xa.Xid;

/**
 * Client session: a server session of the same id on the connection. Consumers are kept by id, so
 * pushed deliveries reach them and a consumer's delegate can remove its wrapper.
 */
public class SessionImpl implements Session, Acknowledgable {
    private final ConnectionImpl connection;
    private final int sessionId;
    private final boolean transacted;
    private final int ackMode;
    /**
     * Keyed by the consumer id the server returned. A ConcurrentHashMap lets asyncReceiveMessage
     * look up consumers without a lock while others are added or removed.
     */
    private final ConcurrentHashMap<Integer, BaseMessageConsumer> consumers =
        new ConcurrentHashMap<Integer, BaseMessageConsumer>();
    /**
     * Volatile so a close on one thread is seen at once by checkState on others.
     */
    private volatile boolean closed = false;
    /**
     * Current XA branch, set by associateXid and cleared to null by dissociateXid.
     */
    private volatile Xid xid;
    private volatile MessageListener messageListener;
    // ServerSession support: messages loaded by a connection consumer, consumed by run().
    private final LinkedList<Message> loaded = new LinkedList<Message>();
    /**
     * Guarded by the loaded lock. It is true from the first loaded message until run finds the
     * list empty, and only while it is true may non-forced loads join the pending run.
     */
    private boolean loadedRunning = false;

    public SessionImpl(ConnectionImpl connection, int id, boolean transacted, int ackMode) {
        this.connection = connection;
        this.sessionId = id;
        this.transacted = transacted;
        this.ackMode = ackMode;
    }

    public int getSessionId() {
        return sessionId;
    }

    public ConnectionImpl getConnection() {
        return connection;
    }

    public Requestor getRequestor() {
        return connection.getRequestor();
    }

    public String getCheckSumAlg() {
        return connection.getCheckSumAlg();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Checks the session before the connection, so a closed session reports itself even when its
     * connection is closed too.
     */
    void checkState() throws JMSException {
        if (closed)
            throw new javax.jms.IllegalStateException("Session closed");
        connection.checkState();
    }

    public void onException(JMSException e) {
        connection.onException(e);
    }

    /**
     * Every server call goes through here, so callers see only JMSException. The reply has the
     * request's type, and callers read ids or votes from it.
     */
    private <T extends ProtocolUnit> T request(T unit) throws JMSException {
        try {
            return getRequestor().request(unit);
        } catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    // ---------------------------------------------------------------- consumers

    void addConsumer(BaseMessageConsumer consumer) {
        // A second consumer with the same id replaces the first in the map.
        consumers.put(consumer.getConsumerId(), consumer);
    }

    void removeConsumer(BaseMessageConsumer consumer) {
        consumers.remove(consumer.getConsumerId());
    }

    /**
     * Only the server side is created here; the caller builds and registers the client wrapper
     * with the returned id.
     */
    int doCreateConsumer(Destination dest, String messageSelector, boolean noLocal) throws JMSException {
        checkState();
        if (dest == null)
            throw new InvalidDestinationException("null destination");
        return request(new CreateConsumer(sessionId, dest, messageSelector, noLocal, false)).getConsumerId();
    }

    /**
     * Registers the consumer and starts it under the connection lock, so a concurrent start or
     * stop of the connection cannot miss it.
     */
    private <C extends BaseMessageConsumer> C register(C consumer) {
        synchronized (connection) {
            addConsumer(consumer);
            // Without this check, a consumer created on an already started connection would stay
            // stopped until the next start.
            if (connection.isStarted())
                consumer.start();
        }
        return consumer;
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return createConsumer(destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return createConsumer(destination, messageSelector, false);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
            throws JMSException {
        // The server consumer is created before the wrapper, so a failed request leaves nothing
        // registered locally.
        int consumerId = doCreateConsumer(destination, messageSelector, noLocal);
        return register(MessageConsumerFactory.createBaseMessageConsumer(this, consumerId, destination,
                messageSelector, noLocal));
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return createDurableSubscriber(topic, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
            throws JMSException {
        checkState();
        if (topic == null)
            throw new InvalidDestinationException("null topic");
        int consumerId = request(new CreateDurableConsumer(sessionId, topic, name, messageSelector, noLocal, false))
                .getConsumerId();
        // Durable subscribers are always built as TopicSubscriberImpl, while plain consumers come
        // from the factory.
        return register(new TopicSubscriberImpl(this, consumerId, topic, messageSelector, noLocal));
    }

    public void unsubscribe(String name) throws JMSException {
        checkState();
        request(new DeleteDurableSubscription(name));
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return createBrowser(queue, null);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        checkState();
        if (queue == null)
            throw new InvalidDestinationException("null queue");
        // Browsers are not put in the consumers map, so this session never starts, stops, closes
        // or delivers to them.
        int browserId = request(new CreateBrowser(sessionId, queue, messageSelector)).getBrowserId();
        return new QueueBrowserImpl(this, browserId, queue, messageSelector);
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {
        checkState();
        // Unlike consumers, no server request is made here.
        return new MessageProducerImpl(this, destination);
    }

    /**
     * Called by the connection for a pushed delivery; one for a consumer closed meanwhile is
     * dropped.
     */
    void asyncReceiveMessage(DeliverMessage dm) {
        // The id comes from the delivery unit. A missing entry means the consumer was removed
        // after the message was sent, so the message is silently dropped.
        BaseMessageConsumer consumer = consumers.get(dm.getConsumerId());
        if (consumer != null)
            consumer.asyncReceiveMessage(dm);
    }

    void start() {
        // Iterates a snapshot so consumers added or removed during the loop neither break nor
        // change it.
        for (BaseMessageConsumer consumer : new ArrayList<BaseMessageConsumer>(consumers.values()))
            consumer.start();
    }

    void stop() {
        for (BaseMessageConsumer consumer : new ArrayList<BaseMessageConsumer>(consumers.values()))
            consumer.stop();
    }

    // ---------------------------------------------------------------- destinations

    public Queue createQueue(String queueName) throws JMSException {
        checkState();
        // Purely local; the server is not asked whether the queue exists.
        return new QueueImpl(queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        checkState();
        return new TopicImpl(topicName);
    }

    public Destination createExtDestination(String name, String type) throws JMSException {
        checkState();
        return ExtDestinationImpl.createDestination(name, type);
    }

    /**
     * The name carries the connection id and router, and the server parses the full address.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        checkState();
        // nextTemporaryId numbers each temporary destination of the connection, and the connection
        // id and router are built into the name.
        TemporaryQueueImpl queue = new TemporaryQueueImpl(DestinationUtils.createTemporaryQ(
                connection.nextTemporaryId(), connection.getConnectionId().toString(), connection.getRouter()),
                getRequestor());
        // If the server refuses, the exception propagates and the TemporaryQueueImpl built above
        // is discarded.
        request(new CreateTemporaryQueue(queue.getAddress()));
        return queue;
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        checkState();
        TemporaryTopicImpl topic = new TemporaryTopicImpl(DestinationUtils.createTemporaryT(
                connection.nextTemporaryId(), connection.getConnectionId().toString(), connection.getRouter()),
                getRequestor());
        request(new CreateTemporaryTopic(topic.getAddress()));
        return topic;
    }

    // ---------------------------------------------------------------- messages

    public BytesMessage createBytesMessage() throws JMSException {
        checkState();
        return new BytesMessageImpl();
    }

    public MapMessage createMapMessage() throws JMSException {
        checkState();
        return new MapMessageImpl();
    }

    public Message createMessage() throws JMSException {
        checkState();
        return new MessageImpl();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        checkState();
        return new ObjectMessageImpl();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        // Reuses the no-argument factory so the closed check runs before setObject.
        ObjectMessage message = createObjectMessage();
        message.setObject(object);
        return message;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        checkState();
        return new StreamMessageImpl();
    }

    public TextMessage createTextMessage() throws JMSException {
        checkState();
        return new TextMessageImpl();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        TextMessage message = createTextMessage();
        message.setText(text);
        return message;
    }

    // ---------------------------------------------------------------- transactions, acks

    public boolean getTransacted() throws JMSException {
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        return ackMode;
    }

    public void commit() throws JMSException {
        checkState();
        if (!transacted)
            throw new javax.jms.IllegalStateException("Session is not transacted");
        // A local commit: null Xid and onePhase true. The XA commit below uses the same unit with
        // a branch id.
        request(new SessionCommit(sessionId, null, true));
    }

    public void rollback() throws JMSException {
        checkState();
        if (!transacted)
            throw new javax.jms.IllegalStateException("Session is not transacted");
        // A null Xid marks a local rather than an XA rollback.
        request(new SessionRollback(sessionId, null));
    }

    public void recover() throws JMSException {
        checkState();
        // JMS allows recover only on non-transacted sessions; transacted ones use rollback.
        if (transacted)
            throw new javax.jms.IllegalStateException("Session is transacted");
        request(new SessionRecover(sessionId));
    }

    /**
     * The server acknowledges this message and every earlier unacknowledged one of the session.
     */
    public void acknowledge(MessageHandle handle) throws MessageQueueException {
        // The closed check is turned into the MessageQueueException this interface method throws.
        // Unlike checkState, it does not look at the connection.
        if (closed)
            throw JMSExceptionConverter.convert(new javax.jms.IllegalStateException("Session closed"));
        // Bypasses request(), so a MessageQueueException from the server reaches the caller
        // unconverted.
        getRequestor().request(new SessionAcknowledge(sessionId, handle));
    }

    public Xid getXid() {
        return xid;
    }

    public void associateXid(Xid xid) {
        this.xid = xid;
    }

    public void dissociateXid() {
        this.xid = null;
    }

    /**
     * Returns the server's vote: 0 prepared, 1 rolled back, 2 read-only.
     */
    public int prepare(Xid xid) throws JMSException {
        checkState();
        // For example, a vote of 2 tells the transaction manager that this branch has nothing to
        // commit.
        return request(new SessionPrepare(sessionId, xid)).getVote();
    }

    public void commit(Xid xid, boolean onePhase) throws JMSException {
        checkState();
        // With onePhase true, the server commits without an earlier prepare.
        request(new SessionCommit(sessionId, xid, onePhase));
    }

    public void rollback(Xid xid) throws JMSException {
        checkState();
        request(new SessionRollback(sessionId, xid));
    }

    // ---------------------------------------------------------------- close

    /**
     * Closes the consumers while the session is still open, so they tell the server, then the
     * server session, which rolls back an open transaction.
     */
    public void close() throws JMSException {
        // The lock on the consumers map serializes concurrent closes; the second caller sees
        // closed and returns.
        synchronized (consumers) {
            if (closed)
                return;
            if (connection.isClosed()) {
                // With the connection closed no request can succeed, so only local state is torn
                // down.
                abort();
                return;
            }
            try {
                // A snapshot is needed because a consumer's close may call removeConsumer while
                // the loop runs.
                for (BaseMessageConsumer consumer : new ArrayList<BaseMessageConsumer>(consumers.values()))
                    consumer.close();
                request(new CloseSession(sessionId));
            } finally {
                closed = true;
                consumers.clear();
                connection.removeSession(this);
            }
        }
    }

    /**
     * Local teardown only, when the connection is gone.
     */
    void abort() {
        // Set first so checkState fails at once for other threads. Unlike close, abort neither
        // sends CloseSession nor calls removeSession.
        closed = true;
        for (BaseMessageConsumer consumer : new ArrayList<BaseMessageConsumer>(consumers.values()))
            consumer.abort();
        consumers.clear();
    }

    // ---------------------------------------------------------------- ServerSession support

    public MessageListener getMessageListener() throws JMSException {
        checkState();
        return messageListener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        checkState();
        this.messageListener = listener;
    }

    /**
     * A connection consumer loads messages here: forced into a session just taken from the pool,
     * otherwise only while that session's run is still pending and below maxMessages.
     */
    boolean loadMessage(Message message, int maxMessages, boolean force) {
        synchronized (loaded) {
            // For example, with maxMessages 3 and three messages loaded, a non-forced load returns
            // false. A non-forced load into a session with no pending run is refused too.
            if (!force && (!loadedRunning || loaded.size() >= maxMessages))
                return false;
            loaded.add(message);
            // Marks a run as pending so the next non-forced loads may join it.
            loadedRunning = true;
            return true;
        }
    }

    /**
     * Hands the loaded messages to the session's listener, in order, until none is left.
     */
    public void run() {
        for (;;) {
            Message message;
            synchronized (loaded) {
                // The message is taken under the lock but delivered outside it, so loadMessage is
                // not blocked while the listener runs.
                message = loaded.poll();
                if (message == null) {
                    // Cleared in the same critical section that found the list empty. A concurrent
                    // non-forced load therefore either lands before this and is delivered by this
                    // run, or is refused.
                    loadedRunning = false;
                    return;
                }
            }
            // Read once per message. With no listener set, each message is taken from the list and
            // discarded.
            MessageListener listener = messageListener;
            if (listener != null) {
                try {
                    listener.onMessage(message);
                } catch (RuntimeException e) {
                    onException(JMSExceptionConverter.createJMSExecption("Exception in message listener", e));
                }
            }
        }
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ",sessionId: " + sessionId + "]";
    }
}
