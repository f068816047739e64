/*
 * Serves one client JMS session on the server: each incoming request is wrapped in a job, queued
 * on a dispatcher that runs on the connection's thread pool, and routed by its type code to a
 * handler that creates or closes consumers and browsers, sends, receives or peeks messages, or
 * drives prepare, commit, rollback, acknowledge and recover. Every handler writes its result or
 * exception back onto the same request object, and the job then asks the connection to send the
 * reply. Consumers and browsers are kept in ID-keyed maps that later requests look up.
 * Transactional and acknowledgement work all goes through one Coordinator. A per-handle recover
 * count feeds the list of over-recovered messages passed to consumers on receive.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.server.destination.DestinationQueue;
import com.fensalor.jms.server.destination.DestinationTopic;
import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.jms.transport.CloseBrowser;
import com.fensalor.jms.transport.CloseConsumer;
import com.fensalor.jms.transport.CreateBrowser;
import com.fensalor.jms.transport.CreateConsumer;
import com.fensalor.jms.transport.CreateDurableConsumer;
import com.fensalor.jms.transport.FetchMessageBatching;
import com.fensalor.jms.transport.PeekMessage;
import com.fensalor.jms.transport.ReceiveMessage;
import com.fensalor.jms.transport.ReceiveMessageWithSelector;
import com.fensalor.jms.transport.SendMessage;
import com.fensalor.jms.transport.SessionAcknowledge;
import com.fensalor.jms.transport.SessionCommit;
import com.fensalor.jms.transport.SessionPrepare;
import com.fensalor.jms.transport.SessionRecover;
import com.fensalor.jms.transport.SessionRollback;
import com.fensalor.jms.transport.StartConsumer;
import com.fensalor.jms.transport.StopConsumer;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.logging.Logger;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.MessageSystemProperties;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.selector.JmsUtils;
import com.fensalor.mq.selector.MessageSelector;
import com.fensalor.mq.selector.ParseException;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.Coordinator;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.SyncJobDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.transaction.xa.Xid;

public class JMSSession implements MessageSystemProperties {
    private final MQServer server;
    private final Logger log;
    private final JMSConnection connection;
    private final int sessionId;
    private final boolean transacted;
    private final int ackMode;
    private final Coordinator coord;
    /**
     * Guards the check-then-register of a durable name so that two durable requests in this
     * session cannot both pass the existence check.
     */
    private Object durableLock;
    private boolean closing = false;
    /**
     * Consumers keyed by the ID returned to the client; start, stop and close walk this map, and
     * each consumer request resolves its target here.
     */
    private final ConcurrentHashMap<Integer,JMSConsumer> consumers =
        new ConcurrentHashMap<Integer,JMSConsumer>();
    private final ConcurrentHashMap<Integer,JMSBrowser> browsers =
        new ConcurrentHashMap<Integer,JMSBrowser>();
    /**
     * Static, so consumer IDs come from one counter for every session in the JVM, starting at 1
     * and growing by one per create request.
     */
    private static final AtomicInteger NEXT_CONSUMER_ID = new AtomicInteger(1);
    private static final AtomicInteger NEXT_BROWSER_ID = new AtomicInteger(1);

    private int messageSendedCount; // 该Session发送的消息总数
    private int messageReceivedCount;// 该Session收到的消息总数
    /**
     * Atomic so that the compareAndSet in start and stop lets only a real transition touch the
     * consumers.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Runs SessionJob instances; the override hands each thread start to the connection's pool
     * instead of creating threads here.
     */
    private final SyncJobDispatcher jobDispatcher;
    /**
     * Queue length above which serviceRequest logs a warning; jobs are still accepted past it.
     */
    private static final int JOB_WARNING_LIMIT = 20;

    /**
     * Runs one request and always lets the connection reply, whether the handler succeeded or
     * threw.
     */
    private class SessionJob implements Runnable
    {
        private final ProtocolUnit request;

        SessionJob(ProtocolUnit request)
        {
            this.request = request;
        }

        public void run() {
            try {
                JMSSession.this.processRequest(request);
            } catch (Throwable e) {
                // Any Throwable, including errors, is stored on the request instead of escaping,
                // so the reply below still goes out carrying the failure.
                request.setException(e);
            }
            connection.sendReplyIfNeed(request);
        }
    }

    //To avoid message cycling and redistribute
    private ConcurrentHashMap<MessageHandle, Integer> recoverd;

    JMSSession(JMSConnection connection, int sessionId,
               boolean transacted, int ackMode)
    {
        // Starts empty; doRecover fills it with recover counts per message handle, and
        // getRecoveredMessages reads it.
        this.recoverd = new ConcurrentHashMap<MessageHandle, Integer>();
        this.server = connection.getServer(); 
        this.log = Logger.getLogger("Fensalor.JMS.Session");
        // The coordinator is built per session, so pending acknowledgements and transactions are
        // scoped to this session.
        this.coord = new Coordinator(server, log);
        this.connection = connection;
        this.sessionId = sessionId;
        this.transacted = transacted;
        this.ackMode = ackMode;
        this.durableLock = new Object();

        this.jobDispatcher = new SyncJobDispatcher() {
            protected void startThread(Runnable runnable)
            {
                connection.getThreadPool().run(runnable);
            }
        };
    }

    public String getCheckSumAlg()
    {
        return connection.getCheckSumAlg();
    }

    public MQServer getServer()
    {
        return server;
    }

    public boolean isClosing()
    {
        return closing;
    }

    public JMSConnection getConnection()
    {
        return connection;
    }

    public int getSessionId()
    {
        return sessionId;
    }

    void start() throws Exception
    {
        //It's allowed to call start() more than once
        if (started.compareAndSet(false,true)) {
            // Only reached on the false-to-true transition; consumers added later are started by
            // their create handlers when isStarted is already true.
            for (JMSConsumer consumer : consumers.values())
                consumer.start();
        }
    }

    void stop() throws JMSException
    {
        //It's allowed to call stop() more than once
        if (started.compareAndSet(true, false)) {
            for (JMSConsumer consumer : consumers.values())
                consumer.stop();
        }
    }

    boolean isStarted()
    {
        return started.get();
    }

    /**
     * Shuts down the coordinator first, then marks the session closing, then closes every consumer
     * and browser, logging and skipping any that throw so one failure does not leave the rest
     * open.
     */
    void close()
    {
        coord.close();

        closing = true;

        for (JMSConsumer consumer: consumers.values()) {
            try {
                // Goes through closeConsumer rather than consumer.close so durable consumers also
                // release their durable name on the connection.
                closeConsumer(consumer);
            } catch (Exception e) {
                log.error("Failed to close consumer", e);
            }
        }
        consumers.clear();

        for (JMSBrowser browser: browsers.values()) {
            try {
                browser.close();
            } catch (Exception e) {
                log.error("Failed to close browser", e);
            }
        }
        browsers.clear();
    }

    /**
     * Chooses the handler by the request's numeric type and casts it to the matching request
     * class; the cast relies on the type code agreeing with the object's actual class.
     */
    private void processRequest(ProtocolUnit reply) throws Exception {
        switch (reply.getType()) {

        case 71:
            doCreateConsumer((CreateConsumer) reply);
            break;

        case 72:
            doCreateDurableConsumer((CreateDurableConsumer) reply);
            break;

        case 73:
            doCloseConsumer((CloseConsumer) reply);
            break;

        case 74:
            doStartConsumer((StartConsumer) reply);
            break;

        case 75:
            doStopConsumer((StopConsumer) reply);
            break;

        case 76:
            doSendMessage((SendMessage) reply);
            break;

        case 77:
            doReceiveMessage((ReceiveMessage) reply);
            break;


        case 81:
            doCreateBrowser((CreateBrowser) reply);
            break;

        case 82:
            doCloseBrowser((CloseBrowser) reply);
            break;

        case 83:
            doPeekMessage((PeekMessage) reply);
            break;

        case 84:
            doPrepare((SessionPrepare) reply);
            break;

        case 85:
            doCommit((SessionCommit) reply);
            break;

        case 86:
            doRollback((SessionRollback) reply);
            break;

        case 87:
            doAcknowledge((SessionAcknowledge) reply);
            break;

        case 88:
            doRecover((SessionRecover) reply);
            break;

        case 95:
            doFetchMessageBatching((FetchMessageBatching) reply);
            break;

        case 96:
            doReceiveMessageWithSelector((ReceiveMessageWithSelector)reply);
            break;

        default:
            // An unmatched type code becomes a JMSException, which SessionJob stores on the
            // request and returns to the client.
            throw new JMSException("Unknown request type: " +
                                   reply.getClass().getName());
        }
    }

    public void removeTransactionInfo(String groupName) {
        coord.removeTransactionInfo(groupName);
    }

    /**
     * Entry point for requests from the connection; the job returns at once and the reply is sent
     * later from SessionJob.run.
     */
    void serviceRequest(ProtocolUnit request)
    {
        int size = jobDispatcher.addJob(new SessionJob(request));
        // For example, a 21st waiting job gives size 21, which exceeds the limit of 20 and logs
        // the warning.
        if (size > JOB_WARNING_LIMIT)
            log.warning("The waiting session request is exceed the warning limit:" + JOB_WARNING_LIMIT);
    }

    /**
     * The message will always be delivered to the consumer with 
     * the ID specified on the received reply
     */
    private void doReceiveMessage(ReceiveMessage reply) throws Exception {
        // An unknown consumer ID fails here in getConsumer before any receive is attempted.
        JMSConsumer consumer = getConsumer(reply.getConsumerId());
        consumer.receiveMessage(reply, getRecoveredMessages());
    }

    /**
     * Before receiving, replaces a queue consumer's selector when the request carries a different
     * expression; a consumer whose current selector is null, or has a null expression, keeps it
     * unchanged.
     */
    private void doReceiveMessageWithSelector(ReceiveMessageWithSelector reply) throws Exception {
        JMSConsumer consumer = getConsumer(reply.getConsumerId());

        //update queue selector
        if (consumer instanceof JMSQueueConsumer) {
            JMSQueueConsumer queueConsumer = (JMSQueueConsumer)consumer;
            MessageSelector selector = queueConsumer.getSelector();
            String expression = null;
            if (selector != null) expression = selector.getExpression();
            // For example, a consumer filtering on "a = 1" receiving a request for "a = 2" gets a
            // newly parsed selector; an equal expression skips the parse.
            if (expression != null && !expression.equals(reply.getSelector())) {
                MessageSelector newSelector = null;
                try {
                    newSelector = JmsUtils.createMessageSelector(reply.getSelector());
                }catch (ParseException e) {
                    // Parse errors are rethrown as the JMS selector exception, so the selector is
                    // left as it was and no receive happens.
                    throw new InvalidSelectorException(e.getMessage());
                }
                queueConsumer.setSelector(newSelector);
            }
        }

        doReceiveMessage(reply);
    }

    private void doFetchMessageBatching(FetchMessageBatching reply) throws Exception {
        JMSConsumer consumer = getConsumer(reply.getConsumerId());
        // Passes the current list of over-recovered handles, the same way doReceiveMessage does.
        consumer.fectchMessageBatching(reply, getRecoveredMessages());
    }

    /**
     * Lets the destination build the consumer, registers it under a fresh ID, writes the ID into
     * the reply, and starts it at once when the session is already started.
     */
    private void doCreateConsumer(CreateConsumer reply)throws Exception
    {
        String destinationId = reply.getDestinationId();
        JMSDestination dest = connection.createDestination(destinationId);
        String messageSelector = reply.getMessageSelector();
        boolean noLocal = reply.getNoLocal();
        // The ID is taken before the consumer is built, so a failed creation still uses up a
        // number.
        int consumerId = NEXT_CONSUMER_ID.getAndIncrement();

        JMSConsumer consumer =
            dest.createConsumer(this, consumerId, messageSelector, noLocal);

        if (consumer == null) {
            // A null consumer from the destination is reported as an invalid destination, and
            // nothing is registered.
            throw new InvalidDestinationException("invalid destination");
        }

        consumers.put(consumerId, consumer);
        reply.setConsumerId(consumerId);
        if (isStarted()) consumer.start();
    }

    /**
     * Only topic destinations are accepted; the durable name must not already be registered on the
     * connection, and the new consumer is registered both on the connection under its name and in
     * this session under its ID.
     */
    private void doCreateDurableConsumer(CreateDurableConsumer reply)
        throws Exception
    {
        String destinationId = reply.getDestinationId();
        JMSDestination dest = connection.createDestination(destinationId);

        if ( !(dest instanceof DestinationTopic) ) {
            throw new InvalidDestinationException("The destination is not a topic,destinationId:" + dest);
        }

        String durableName = reply.getDurableName();
        String messageSelector = reply.getMessageSelector();
        boolean noLocal = reply.getNoLocal();
        int consumerId = NEXT_CONSUMER_ID.getAndIncrement();
        JMSConsumer consumer = null;

        synchronized(durableLock)
        {
            if (connection.existDurableSubscriber(durableName)) {
                throw new MessageQueueException ("the durable is already running!");
            }

            // Creation happens inside the lock, so the name is registered only after the consumer
            // exists; if creation throws, no name is added.
            consumer = createDurableConsumer(consumerId,
                                             (DestinationTopic) dest,
                                             durableName,
                                             messageSelector,
                                             noLocal);
            connection.addDurableSubscriber(durableName, consumer);
        }

        // Outside the lock, so the session's map is updated after the durable name is already
        // visible on the connection.
        consumers.put(consumerId, consumer);
        reply.setConsumerId(consumerId);
        if (isStarted()) consumer.start();
    }

    private JMSConsumer createDurableConsumer(int consumerId,
                                              DestinationTopic topic,
                                              String durableName,
                                              String messageSelector,
                                              boolean noLocal) throws Exception
    {
        String clientId = connection.getClientId();
        // Durable subscriptions are tied to the client identifier, so the request fails if the
        // connection has none set.
        if (clientId == null) {
            throw new JMSException("A client identifier must be specified before creating durable subscriber");
        }

        return topic.createDurableConsumer(this, durableName, clientId, consumerId,
                                           messageSelector, noLocal);
    }

    /**
     * Shared lookup for consumer requests; a missing ID becomes a JMSException that is returned in
     * the reply.
     */
    private JMSConsumer getConsumer(int consumerId) throws JMSException
    {
        JMSConsumer consumer = consumers.get(consumerId);
        if (consumer == null)
            throw new JMSException("Invalid consumer ID");
        return consumer;
    }

    private void doCloseConsumer(CloseConsumer reply) throws Exception
    {
        int consumerId = reply.getConsumerId();
        JMSConsumer consumer = consumers.get(consumerId);
        if (consumer == null) {
            throw new JMSException("Invalid consumer ID");
        }

        // Removed before closing, so the ID is gone from the map even if close throws.
        consumers.remove(consumerId);
        closeConsumer(consumer);
    }

    /**
     * Releases the durable name before closing the consumer, so the name can be reused even when
     * consumer.close fails.
     */
    private void closeConsumer(JMSConsumer consumer) throws Exception
    {
        if (consumer instanceof JMSDurableConsumer) {
            String durableName = ((JMSDurableConsumer) consumer).getDurableName();
            connection.removeDurableSubscriber(durableName);
        }
        consumer.close();
    }

    private void doStartConsumer(StartConsumer reply)throws Exception
    {
        JMSConsumer consumer = getConsumer(reply.getConsumerId());
        consumer.startReceiving();
    }

    private void doStopConsumer(StopConsumer reply)throws Exception
    {
        JMSConsumer consumer = getConsumer(reply.getConsumerId());
        consumer.stopReceiving();
    }

    /**
     * Resolves the destination, opens a transaction only for transacted sessions or XA requests,
     * and hands the message to the destination; otherwise a null transaction is passed.
     */
    private void doSendMessage(SendMessage reply)throws Exception
    {
        String destinationId = reply.getDestinationId();
        JMSDestination dest = connection.createDestination(destinationId);

        WireMessage message = reply.getMessage();
        Xid xid = reply.getXid();

        MQTransaction transaction = null;

        MQTransactionFactory transactionFactory = dest.getMQTransactionFactory();
        if(transacted || xid != null)
            transaction = DestinationUtils.getMQTransaction(this, xid, transactionFactory);
        dest.sendMessage(this, xid, message, transaction);
        // Counted only after sendMessage returns normally, so failed sends are not included.
        messageSendedCount++;
    }

    /**
     * Called from DestinationUtils to get the coordinator's transaction for the given Xid,
     * converting queue exceptions to JMS exceptions.
     */
    MQTransaction getTransaction(Xid xid, MQTransactionFactory factory) throws JMSException
    {
        try {
            return coord.getTransaction(xid, factory);
        }catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }

    }

    //Register the message handle with the coordinator when the session
    //is not transacted
    void addMessage(MessageHandle messageHandle)
    {
        // Null handles are ignored; the null Xid registers the handle with the coordinator's
        // non-XA work.
        if (!transacted && messageHandle != null)
            coord.addMessage(null, messageHandle);
    }

    private void doPrepare(SessionPrepare msg) throws Exception
    {
        // Checked only when assertions are enabled; with them off, a null Xid reaches
        // coord.prepare.
        assert msg.getXid() != null;
        // The coordinator's vote is stored on the request so it travels back in the reply.
        msg.setVote(coord.prepare(msg.getXid()));
    }

    private void doCommit(SessionCommit msg) throws Exception
    {
        // When the session is not transacted and no Xid is given, the commit does nothing and an
        // empty reply is still sent.
        if (transacted || msg.getXid() != null)
            coord.commit(msg.getXid(), msg.getOnePhase());
    }

    private void doRollback(SessionRollback msg) throws Exception
    {
        if (transacted || msg.getXid() != null)
            coord.rollback(msg.getXid());
    }

    public boolean isLocalTransacted()
    {
        // True only when the transacted flag is set and the ack mode is SESSION_TRANSACTED; with
        // the flag clear and the same ack mode, isGlobalTransacted is true instead.
        return transacted && ackMode == Session.SESSION_TRANSACTED;
    }

    public boolean isGlobalTransacted()
    {
        return !transacted && ackMode == Session.SESSION_TRANSACTED;
    }

    public boolean isTransacted()
    {
        return ackMode == Session.SESSION_TRANSACTED;
    }

    public int getAckMode()
    {
        return ackMode;
    }

    private void doAcknowledge(SessionAcknowledge msg) throws Exception
    {
        MessageHandle mh = msg.getMessageHandle();
        // Client acknowledgements are non-XA and unforced; the ack method below is the path that
        // passes an Xid or force.
        coord.acknowledge(null, mh, false);
    }

    void ack(Xid xid, MessageHandle messageHandle, boolean force)
        throws MessageQueueException
    {
        coord.acknowledge(xid, messageHandle, force);
    }

    /**
     * Adds one to the recover count of every message still pending acknowledgement, then lets the
     * coordinator redeliver; the counting must come first because it reads the pending list that
     * recover acts on.
     */
    private void doRecover(SessionRecover msg) throws Exception
    {
        /*
         * Count how often each pending message has been recovered.
         */
        List<MessageHandle> loggedMessages = coord.getPendingAckMessages(null);
        for (MessageHandle mh : loggedMessages) {
            Integer count = recoverd.get(mh);
            // For example, a handle recovered twice before holds 2 and now becomes 3; a handle
            // seen for the first time starts at 1.
            if (count != null)
                recoverd.put(mh, count.intValue()+1);
            else
                recoverd.put(mh, 1);
        }

        coord.recover(null);
    }

    /**
     * Only queue destinations can be browsed; the browser is built with the requested selector and
     * registered under a new ID that is returned in the reply.
     */
    private void doCreateBrowser(CreateBrowser reply) throws Exception
    {
        String destinationId = reply.getDestinationId();
        JMSDestination dest = connection.createDestination(destinationId);

        if ( !(dest instanceof DestinationQueue) ) {
            throw new InvalidDestinationException("The destination is not a queue,destinationId:" + destinationId );
        }

        String messageSelector = reply.getMessageSelector();
        JMSBrowser browser =
            ((DestinationQueue) dest).createBrowser(messageSelector);

        // decrementAndGet on a counter starting at 1 gives 0 for the first browser, then -1, -2
        // and so on, shared across all sessions.
        int browserId = NEXT_BROWSER_ID.decrementAndGet();
        browsers.put(browserId, browser);
        reply.setBrowserId(browserId);
    }

    private void doCloseBrowser(CloseBrowser reply) throws Exception
    {
        int browserId = reply.getBrowserId();
        JMSBrowser browser = browsers.get(browserId);
        if (browser == null)
            throw new JMSException("Invalid browser ID");
        // Removed before closing, so the ID is invalid afterwards even if close throws.
        browsers.remove(browserId);
        browser.close();
    }

    private void doPeekMessage(PeekMessage reply) throws Exception
    {
        int browserId = reply.getBrowserId();
        JMSBrowser browser = browsers.get(browserId);
        if (browser == null)
            throw new JMSException("Invalid browser ID");
        // The reset flag from the request is passed straight to the browser, and whatever it
        // returns becomes the reply's message.
        reply.setMessage(browser.fetchMessage(reply.getReset()));
    }

    /**
     * Builds a new list on every call, holding each handle whose recover count has reached the
     * server's limit.
     */
    public List<MessageHandle> getRecoveredMessages() {
        List<MessageHandle> list = new ArrayList<MessageHandle>();
        int msgRecoveredMax = server.getMsgRecoveredMax();
        for(Map.Entry<MessageHandle, Integer> entry : recoverd.entrySet()) {
            // For example, with a limit of 3, a handle recovered three times is included and one
            // recovered twice is not.
            if(entry.getValue().intValue() >= msgRecoveredMax)
                list.add(entry.getKey());
        }
        return list;
    }

    public int getMessageSendedCount() {
        return messageSendedCount;
    }

    public int getConsumerCount() {
        return consumers.size();
    }

    public int getMessageReceivedCount() {
        return messageReceivedCount;
    }

    public String toString() {
        return "[JMSSession[" + sessionId + "]";
    }
}
