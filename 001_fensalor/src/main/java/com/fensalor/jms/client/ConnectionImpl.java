/*
 * Client side of a JMS connection over a socket transport. Each JMS call becomes a protocol
 * request sent through the inherited requestor and answered synchronously, and
 * MessageQueueException failures are turned into JMSException. Authentication fills in the
 * connection ID and router, and also a client ID from the server if the factory supplied none.
 * Sessions live in a read/write-locked list: incoming DeliverMessage units are routed to them by
 * session ID, and start, stop, close and abort reach every session through a snapshot of that
 * list. Once setClientID succeeds, or a session, consumer, listener, start or stop call has run,
 * the client ID can no longer be changed.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.ex.AMQJMSSecurityException;
import com.fensalor.jms.transport.Authenticate;
import com.fensalor.jms.transport.CloseConnection;
import com.fensalor.jms.transport.ConnectionLostException;
import com.fensalor.jms.transport.CreateSession;
import com.fensalor.jms.transport.DeliverMessage;
import com.fensalor.jms.transport.SetClientID;
import com.fensalor.jms.transport.StartConnection;
import com.fensalor.jms.transport.StopConnection;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.channel.Channel;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.AbstractConnection;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.transport.ReaderThread;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.RWArrayList;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class ConnectionImpl extends AbstractConnection<JMSException, Channel> implements Connection {
    private final ConnectionFactoryImpl factory;
    private Uuid connectionId; //连接ID由服务器返回
    private String clientId;  //cliendId用户可以设置 或者由服务器返回
    /**
     * Cleared by a successful setClientID and by start, stop, setExceptionListener and the session
     * and consumer creation calls; after that setClientID throws IllegalStateException.
     */
    private volatile boolean allowChangeClientId;
    private ExceptionListener exceptionListener;
    private final RWArrayList<SessionImpl> sessions;
    /**
     * Volatile so start and stop can test it without the lock; it is checked again inside
     * synchronized(this) before it changes.
     */
    private volatile boolean started;
    private final int maxMessageSize;//消息的最大长度，超过这个长度不发送请求消息 0表示不限制
    private String router; //服务器返回的路由地址
    /**
     * Handed out by nextTemporaryId: the first call gets 0, then 1, 2 and so on, atomically across
     * threads.
     */
    private final AtomicInteger nextTemporaryId=new AtomicInteger(0);
    /**
     * Taken from the factory and set on every Authenticate request.
     */
    private final String checkSumAlg;

    /**
     * Client ID, size limit and checksum algorithm are copied from the factory here, so later
     * factory changes do not reach this connection.
     */
    public ConnectionImpl(ConnectionFactoryImpl factory) {
        super(null);
        this.factory = factory;
        this.clientId = factory.getClientID();
        this.allowChangeClientId = true;
        this.exceptionListener = null;
        this.sessions = new RWArrayList<>();
        this.started = false;
        setClient(true);
        this.maxMessageSize=factory.getMaxMessageSize();
        this.checkSumAlg=factory.getCheckSumAlg();
    }


    public void open(Socket socket,ReaderThread readerThread) throws IOException, JMSException {
        super.open(socket, readerThread);
    }

    public int nextTemporaryId(){
        return nextTemporaryId.getAndIncrement();
    }
    public String getCheckSumAlg() {
        return checkSumAlg;
    }

    public void authenticate(Object token) throws JMSException {
        authenticate0(new Authenticate(factory.getName(), token));
    }

    public void authenticate(String name, String password) throws JMSException {
        authenticate0(new Authenticate(factory.getName(), name, password));
    }

    public void authenticate(String name, String password, String clientId) throws JMSException {
        authenticate0(new Authenticate(factory.getName(), name, password, clientId));
    }

    /**
     * Sends Authenticate and blocks for the reply, which carries the connection ID and router. A
     * MessageQueueException from this request aborts the connection and is rethrown as
     * AMQJMSSecurityException. A failure while fetching the client ID afterwards surfaces as an
     * ordinary converted JMSException, and the connection is not aborted.
     */
    private void authenticate0(Authenticate authenticate) throws JMSException {
        try {
            authenticate.setCheckSumAlg(checkSumAlg);
            Authenticate reply = requestor.request(authenticate);
            this.connectionId = reply.getConnectionId();
            this.router= reply.getRouter();
            initClientId();
        } catch (MessageQueueException e) {
           abort(e);
            throw new AMQJMSSecurityException(e);
        }
    }

    /**
     * Sends SetClientID with a null ID and keeps whatever ID the reply carries; a client ID
     * already taken from the factory skips this round trip.
     */
    private void initClientId() throws JMSException {
        if (this.clientId == null) {
            this.clientId = ensureClientId(null);
        }
    }

    @Override
    public Uuid getConnectionId() {
        return connectionId;
    }

    public String getRouter() {
        return router;
    }

    public ConnectionFactoryImpl getConnectionFactory() {
        return factory;
    }

    @Override
    public ThreadPool getThreadPool() {
        return this.factory.getThreadPool();
    }

    /**
     * Guard used by most public methods: any call after close fails with
     * javax.jms.IllegalStateException.
     */
    void checkState() throws JMSException {
        if (isClosed()) {
            throw new javax.jms.IllegalStateException("connection closed");
        }
    }

    @Override
    protected void shutdown() throws JMSException {
        // Sessions are closed before the server is sent CloseConnection. If a session close
        // throws, shutdown stops there and the request is never sent.
        closeSession();
        try {
            CloseConnection close = new CloseConnection();
            requestor.request(close);
        } catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    private void closeSession() throws JMSException {
        SessionImpl[] sessions = getSessions();
        for (SessionImpl session : sessions) {
            session.close();
        }
    }

    @Override
    protected void cleanup() {
        // Abort path: sessions are aborted rather than closed, no request goes to the server, and
        // the list is emptied so later getSession lookups find nothing.
        SessionImpl[] sessions = getSessions();
        for (SessionImpl session : sessions) {
            session.abort();
        }
        this.sessions.clear();
    }

    @Override
    protected void connectionClosed(Throwable e) {
        // A null cause notifies no one; a cause that is not a JMSException is wrapped before it
        // reaches the listener.
        if (e != null) {
            if (e instanceof JMSException) {
                onException((JMSException) e);
            } else {
                onException(JMSExceptionConverter.createJMSExecption(e.getMessage(), e));
            }
        }
    }

    @Override
    protected void serviceRequest(ProtocolUnit pu) {
        JMSException e = null;
        if (pu instanceof DeliverMessage) {
            DeliverMessage dm = (DeliverMessage) pu;
            int sid = dm.getSessionId();
            SessionImpl session = getSession(sid);
            if (session == null) {
                e = new JMSException("Invalid session ID: "+sid);
            } else {
                session.asyncReceiveMessage(dm);
            }
        } else {
            e = new JMSException("Unknown request: " + pu.getClass().getName());
        }
        if (e != null) {
            pu.setException(e);
            sendReplyIfNeed(pu);
        }
    }

    /**
     * Called from stop after the server has accepted StopConnection.
     */
    private void waitSessionStop() {
        SessionImpl[] sessions = getSessions();
        for (SessionImpl session : sessions) {
            session.stop();
        }
    }

    /**
     * Called from start after StartConnection succeeds, while the connection lock is held.
     */
    private void waitSessionStart() {
        SessionImpl[] sessions = getSessions();
        for (SessionImpl session : sessions) {
            session.start();
        }
    }

    @Override
    public String getClientID() throws JMSException {
        synchronized (this) {//需要同步
            checkState();
            return clientId;
        }
    }

    /**
     * Sends the requested ID, or null to ask the server for one, and returns the ID from the
     * reply; that returned value is what callers store.
     */
    private String ensureClientId(String clientId) throws JMSException {
        try{
            SetClientID setClientID = new SetClientID(clientId);
            SetClientID rep = requestor.request(setClientID);
            return rep.getClientId();
        }catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    @Override
    public void setClientID(String clientID) throws JMSException {
        // The server must accept the ID before it is stored. If the request fails, the flag stays
        // set and a later call may try again; after a success the ID is frozen.
        synchronized (this) {
            checkState();
            if (!allowChangeClientId) {
                throw new javax.jms.IllegalStateException("Client identifier is not allowed to be changed at this time");//按照规范要抛此异常
            }
            if (clientID == null) {
                throw new InvalidClientIDException("null client identifier");
            }
            this.clientId = ensureClientId(clientID);
            this.allowChangeClientId = false;
        }
    }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException {
        checkState();
        return new ConnectionMetaDataImpl();
    }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException {
        checkState();
        return exceptionListener;
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        checkState();
        // Registering a listener freezes the client ID, like the other setup calls.
        this.allowChangeClientId = false;
        this.exceptionListener = listener;
    }

    /**
     * Called from connectionClosed; it does nothing when no listener is set.
     */
    void onException(JMSException e) {
        if (exceptionListener != null) {
            exceptionListener.onException(e);
        }
    }

    /**
     * 启动连接
     */
    @Override
    public void start() throws JMSException {
        checkState();
        this.allowChangeClientId = false;
        // Double-checked: an already started connection returns without taking the lock.
        if (!started) {
            synchronized (this) {
                if (!started) {
                    try {
                        StartConnection start = new StartConnection();
                        requestor.request(start);
                        // Sessions start only after the server accepts StartConnection, and
                        // started turns true only after both steps. A failure therefore leaves the
                        // connection stopped, and a later start sends the request again.
                        waitSessionStart();
                        started = true;
                    } catch (MessageQueueException e) {
                        throw JMSExceptionConverter.convert(e);
                    }
                }
            }
        }
    }

    /**
     * 停止连接
     */
    @Override
    public void stop() throws JMSException {
        checkState();
        this.allowChangeClientId = false;
        if (started) {
            synchronized (this) {
                if (started) {
                    try {
                        StopConnection stop = new StopConnection();
                        //service 执行等待30s
                        stop.setWaitTimeout(30L*1000);
                        requestor.request(stop);

                        // Sessions are stopped only after the server acknowledges the request, and
                        // started is cleared only when both steps complete.
                        waitSessionStop();
                        started = false;
                    } catch (MessageQueueException e) {
                        throw JMSExceptionConverter.convert(e);
                    }
                }
            }
        }
    }

    /**
     * Reads under the connection lock, so it waits for an in-progress start or stop to finish.
     */
    boolean isStarted() {
        synchronized (this) {
            return started;
        }
    }

    /**
     * <p>
     * createSession（bool transacted,int acknowledgeMode）中:
     * <br>
     * 对于事务性的 session: 忽略acknowledgeMode，使用 javax.jms.Session.SESSION_TRANSACTED
     * <br>
     * 对于非事务性的 session : acknowledgeMode为
     * <br>
     * AUTO_ACKNOWLEDGE(自动签收)
     * <br>
     * CLIENT_ACKNOWLEDGE(客户手动签收)
     * <br>
     * DUPS_OK_ACKNOWLEDGE(只要保证消息被确认就可以,可以异步确认)
     */
    protected int doCreateSession(boolean transacted, int acknowledgeMode) throws JMSException {
        checkState();
        this.allowChangeClientId = false;
        // Asks the server for a new session and returns the ID from its reply; createSession
        // builds the SessionImpl with that ID.
        CreateSession createSession = new CreateSession(transacted, acknowledgeMode);
        try {
            CreateSession reply = requestor.request(createSession);
            return reply.getSessionId();
        } catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    /**
     * Validates the mode and returns the effective one. A non-transacted session accepts only 1 to
     * 3, so (false, 0) and (false, 4) both throw. A transacted session ignores the argument, so
     * (true, 2) returns SESSION_TRANSACTED (0).
     */
    public static int checkSessionArgument(boolean transacted, int acknowledgeMode) throws JMSException {
        if (transacted == false) {
            if (acknowledgeMode == javax.jms.Session.SESSION_TRANSACTED) {
                throw new JMSException("acknowledgeMode SESSION_TRANSACTED cannot be used for an non-transacted Session");
            } else if (acknowledgeMode < javax.jms.Session.AUTO_ACKNOWLEDGE || acknowledgeMode > javax.jms.Session.DUPS_OK_ACKNOWLEDGE) {
                throw new JMSException("invalid acknowledgeMode: " + acknowledgeMode + ". Valid values are Session.AUTO_ACKNOWLEDGE (1), "
                        + "Session.CLIENT_ACKNOWLEDGE (2), Session.DUPS_OK_ACKNOWLEDGE (3) or for transacted sessions Session.SESSION_TRANSACTED (0)");
            }
        }else{
            //对于事务性的 session: 忽略acknowledgeMode，使用 javax.jms.Session.SESSION_TRANSACTED
            acknowledgeMode = javax.jms.Session.SESSION_TRANSACTED;
        }
        return acknowledgeMode;
    }
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        checkSessionArgument(transacted,acknowledgeMode);
        //对于事务性的 session: 忽略acknowledgeMode，使用 javax.jms.Session.SESSION_TRANSACTED

        if(transacted==true){
            acknowledgeMode = javax.jms.Session.SESSION_TRANSACTED;
        }
        int sessionId = doCreateSession(transacted, acknowledgeMode);
        SessionImpl session = new SessionImpl(this, sessionId, transacted, acknowledgeMode);
        // The session is registered after the server has created it, so DeliverMessage units
        // carrying its ID can be routed by getSession.
        addSession(session);
        return session;
    }

    void addSession(SessionImpl session) {
        this.sessions.w_lock();
        try {
            this.sessions.add(session);
        } finally {
            this.sessions.w_unlock();
        }
    }

    void removeSession(SessionImpl session) {
        this.sessions.w_lock();
        try {
            this.sessions.remove(session);
        } finally {
            this.sessions.w_unlock();
        }
    }

    /**
     * Linear scan under the read lock. It returns null when no session has the ID, and
     * serviceRequest answers that case with an error.
     */
    SessionImpl getSession(int sid) {
        RWArrayList<SessionImpl> sessions = this.sessions;
        sessions.r_lock();
        try {
            for (int i = 0, size = sessions.size(); i < size; i++) {
                SessionImpl session = sessions.get(i);
                if (session.getSessionId() == sid) {
                    return session;
                }
            }
        } finally {
            sessions.r_unlock();
        }
        return null;
    }
    private static final SessionImpl[] EMPTY_SESSION_ARRAY=new SessionImpl[0];
    private SessionImpl[] getSessions() {
        sessions.r_lock();
        try {
            // Copies the list under the read lock, so callers can loop over sessions and call into
            // each one without holding the lock while the list may change.
            return sessions.toArray(EMPTY_SESSION_ARRAY);
        } finally {
            sessions.r_unlock();
        }
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        checkState();
        this.allowChangeClientId = false;
        SessionImpl session = null;
        MessageConsumer consumer = null;
        ConnectionConsumerImpl connectionConsumer = null;

        try {
            // A dedicated non-transacted, auto-acknowledge session backs the consumer. Messages
            // reach ConnectionConsumerImpl as the consumer's listener, and the connection's
            // current exception listener is copied onto it.
            session = (SessionImpl) createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(destination, messageSelector, false);
            connectionConsumer = new ConnectionConsumerImpl(session, sessionPool, maxMessages);
            consumer.setMessageListener(connectionConsumer);
            connectionConsumer.setExceptionListener(this.exceptionListener);
            return connectionConsumer;
        } catch (JMSException e) {
            // Only the session created here is closed; errors from that close are dropped so the
            // original exception propagates.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ignore) {
                }
            }
            throw e;
        }
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name, String messageSelector, ServerSessionPool sessionPool,
            int maxMessages) throws JMSException {
        checkState();
        this.allowChangeClientId = false;
        SessionImpl session = null;
        MessageConsumer consumer = null;
        ConnectionConsumerImpl connectionConsumer = null;

        try {
            // Same flow as createConnectionConsumer, but it uses a durable subscription under the
            // given name.
            session = (SessionImpl) createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            consumer = session.createDurableSubscriber(topic, name, messageSelector, false);
            connectionConsumer = new ConnectionConsumerImpl(session, sessionPool, maxMessages);
            consumer.setMessageListener(connectionConsumer);
            connectionConsumer.setExceptionListener(this.exceptionListener);
            return connectionConsumer;
        } catch (JMSException e) {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ignore) {
                }
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        String simpleName = this.getClass().getSimpleName();
        String result = "[" + simpleName + ",connectionId: " + connectionId + "clientID: " + clientId;
        return result;
    }

    @Override
    protected Exception convertTransportException(Throwable t) {
        return new ConnectionLostException(t.getMessage(), t);
    }

    @Override
    public void writeProtocolUnit(DataByteArrayOutputStream sink, ProtocolUnit pu) throws IOException {
        // Measures the unit by how much the sink grows. If the sink held 100 bytes and holds 1124
        // after writing, m is 1024, which throws when maxMessageSize is 1000. A maxMessageSize of
        // 0 or less skips the check. The check runs after the content is already in the sink.
        int n = sink.size();
        pu.writeContent(sink);
        int m = sink.size() - n;
        if (maxMessageSize>0){
            if (m > maxMessageSize){
                throw new java.io.IOException(String.format("The message size(%d byte) is bigger than the connection's max(%d byte)", m,
                        maxMessageSize));
            }
        }
    }
}
