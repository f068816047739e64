/*
 * Client side of a JMS connection that runs over the shared AbstractConnection transport and sends
 * each control operation as a request through its requestor. After open, one of the authenticate
 * overloads gets the connection ID and router from the server and, when the factory supplied no
 * client ID, asks the server for one. A session is created on the server first and then registered
 * in a list guarded by a read/write lock. That list routes inbound DeliverMessage units by session
 * ID and is copied whenever every session must be closed, aborted, started or stopped. Outgoing
 * units are checked against the factory's maximum message size as they are serialized.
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

/** The implementation of {@link Connection}. */
public class ConnectionImpl extends AbstractConnection<JMSException, Channel> implements Connection
{
    /** The factory that created this connection. */
    private final ConnectionFactoryImpl factory;
    /** The unique connection ID assigned by the JMS daemon. */
    private Uuid connectionId;
    /** The client ID. */
    private String clientId;
    /** Whether the client ID may still be changed. */
    private volatile boolean allowChangeClientId;
    /** The exception listener. */
    private ExceptionListener exceptionListener;
    /**
     * The list of non-closed sessions. A Session is automatically added to the list of Sessions in its Connection. It is
     * removed from that list if a client closes the Session.
     */
    private final RWArrayList<SessionImpl> sessions;
    /** Is this connection started. */
    private volatile boolean started;
    /** message max size */
    private final int maxMessageSize;
    /** the JMS daemon router that create this connection. */
    private String router;

    private final AtomicInteger nextTemporaryId = new AtomicInteger(0);
    /** 连接上消息校验算法名(取自初始化的factory) */
    private final String checkSumAlg;

    /** Creates a new, uninitialized connection object. The caller must call the open() method to open the connection. */
    public ConnectionImpl(ConnectionFactoryImpl factory)
    {
        super(null);
        this.factory = factory;
        // May be null; initClientId then fetches a client ID from the server during
        // authentication.
        clientId = factory.getClientID();
        // Cleared by setClientID, start, stop, setExceptionListener and session or
        // connection-consumer creation; once it is false, setClientID always throws.
        allowChangeClientId = true;
        exceptionListener = null;
        sessions = new RWArrayList<SessionImpl>();
        started = false;
        super.setClient(true);
        // Read once here; a value of 0 or less turns off the size check in writeProtocolUnit.
        this.maxMessageSize = factory.getMaxMessageSize();
        this.checkSumAlg = factory.getCheckSumAlg();
    }

    /** {@inheritDoc} */
    public void open(Socket socket, ReaderThread readerThread) throws IOException, JMSException
    {
        super.open(socket, readerThread);
    }

    public int nextTemporaryId()
    {
        // getAndIncrement gives concurrent callers distinct values 0, 1, 2 and so on; past
        // Integer.MAX_VALUE the counter wraps to negative values.
        return nextTemporaryId.getAndIncrement();
    }

    /** {@inheritDoc} */
    public String getCheckSumAlg()
    {
        return checkSumAlg;
    }

    /** {@inheritDoc} */
    public void authenticate(Object key) throws JMSException
    {
        // All three overloads build an Authenticate that names the factory and funnel into
        // authenticate0; they differ only in the credentials carried.
        authenticate0(new Authenticate(factory.getName(), key));
    }

    /** {@inheritDoc} */
    public void authenticate(String userName, String password) throws JMSException
    {
        authenticate0(new Authenticate(factory.getName(), userName, password));
    }

    /** {@inheritDoc} */
    public void authenticate(String userName, String password, String token) throws JMSException{
    	authenticate0(new Authenticate(factory.getName(), userName, password, token));
    }

    private void authenticate0(Authenticate authenticate) throws JMSException
    {
        try {
            authenticate.setCheckSumAlg(this.checkSumAlg);
            // The reply supplies the connection ID and router, and both stay null until this
            // succeeds.
            Authenticate reply = requestor.request(authenticate);
            this.connectionId = reply.getConnectionId();
            this.router = reply.getRouter();
            // A JMSException raised while resolving the client ID propagates without aborting the
            // connection, unlike a failed authentication request.
            initClientId();
        } catch (MessageQueueException e) {
            // A request failure aborts the connection first and is then rethrown wrapped in
            // AMQJMSSecurityException.
            abort(e);
            throw new AMQJMSSecurityException(e);
        }
    }

    /** If no client ID has been set explicitly on the connection factory, obtain one from the server. */
    private void initClientId() throws JMSException
    {
        // An explicit client ID from the factory is kept as is; passing null lets the server
        // assign one, and this path leaves allowChangeClientId true.
        if (this.clientId == null) {
            this.clientId = ensureClientId(null);
        }
    }

    /** {@inheritDoc} */
    public Uuid getConnectionId()
    {
        return connectionId;
    }

    /**
     * Returns the JMS daemon router that create this connection.
     * 
     * @return the JMS daemon router that create this connection.
     */
    public String getRouter()
    {
        return this.router;
    }

    /**
     * Returns the connection factory through which this connection was obtained.
     * 
     * @return the connection factory through which this connection was obtained.
     */
    public ConnectionFactoryImpl getConnectionFactory()
    {
        return factory;
    }

    public ThreadPool getThreadPool()
    {
        return factory.getThreadPool();
    }

    /** Checks to see if this connection has been closed. */
    void checkState() throws JMSException
    {
        if (isClosed()) {
            throw new javax.jms.IllegalStateException("connection closed");
        }
    }

    /** 关闭所有的Session并向服务器发送一个CloseConnection消息. */
    @Override
    protected void shutdown() throws JMSException
    {
        // Sessions are closed before CloseConnection is sent; a JMSException from any session's
        // close ends the loop and skips the CloseConnection request.
        closeSession();
        try {
            requestor.request(new CloseConnection());
        } catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    private void closeSession() throws JMSException
    {
        // Iterates over a copy, so the list lock is not held while each session closes.
        for (SessionImpl session : getSessions()) {
            session.close();
        }
    }

    /** Aborts all sessions when the connection is aborted. */
    @Override
    protected void cleanup()
    {
        // Sessions are aborted rather than closed, and the list is emptied afterwards so
        // getSession no longer finds any of them.
        for (SessionImpl session : getSessions()) {
            session.abort();
        }
        sessions.clear();
    }

    @Override
    protected void connectionClosed(Throwable e)
    {
        // A null cause reports nothing; a non-JMS cause is wrapped so the listener always receives
        // a JMSException.
        if (e != null) {
            if (e instanceof JMSException)
                onException((JMSException)e);
            else
                onException(JMSExceptionConverter.createJMSExecption(e.getMessage(), e));
        }
    }

    @Override
    protected void serviceRequest(ProtocolUnit unit)
    {
        JMSException error = null;
        // Only DeliverMessage units are accepted from the server; each is handed to the registered
        // session whose ID it carries.
        if (unit instanceof DeliverMessage) {
            DeliverMessage da = (DeliverMessage)unit;
            int sessionId = da.getSessionId();
            SessionImpl session = getSession(sessionId);
            if (session != null)
                session.asyncReceiveMessage(da);
            else
                error = new JMSException("Invalid session ID: " + sessionId);
        } else {
            error = new JMSException("Unknown request: " + unit.getClass().getName());
        }
        // For an unknown unit type or a session ID with no registered session, the error is set on
        // the unit and sendReplyIfNeed decides whether a reply goes back.
        if (error != null) {
            unit.setException(error);
            sendReplyIfNeed(unit);
        }
    }

    /** Stops all sessions in order to sync with stopping consumer delivery threads. */
    private void waitSessionStop()
    {
        // Called by stop only after the server accepted StopConnection, and it iterates over a
        // copy of the list.
        for (SessionImpl session : getSessions()) {
            session.stop();
        }
    }

    /** Starts all sessions associated to this connection after the connection started. */
    private void waitSessionStart()
    {
        // Called by start only after the server accepted StartConnection.
        for (SessionImpl session : getSessions()) {
            session.start();
        }
    }

    /** {@inheritDoc} */
    public String getClientID() throws JMSException
    {
        // Synchronized on the connection, the same monitor used by setClientID, start and stop.
        synchronized (this) {
            checkState();
            return clientId;
        }
    }

    /** Asks the server to set the given client ID and returns the client ID it assigned. */
    private String ensureClientId(String clientId) throws JMSException
    {
        // A null argument asks the server to choose the ID; the method returns the ID from the
        // reply, not the argument.
        SetClientID c = new SetClientID(clientId);
        try {
            SetClientID reply = requestor.request(c);
            return reply.getClientId();
        } catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    /** {@inheritDoc} */
    public void setClientID(String clientID) throws JMSException
    {
        synchronized (this) {
            checkState();
            // Checks run in order: closed state, then the one-time rule, then null, so a null ID
            // after the setup window reports IllegalStateException rather than
            // InvalidClientIDException.
            if (!allowChangeClientId) {
                throw new javax.jms.IllegalStateException(
                        "Client identifier is not allowed to be changed at this time");
            }
            if (clientID == null)
                throw new InvalidClientIDException("null client identifier");
            // The flag is cleared only after the server accepted the ID, so a rejected request
            // leaves setClientID callable again.
            clientId = ensureClientId(clientID);
            allowChangeClientId = false;
        }
    }

    /** {@inheritDoc} */
    public ConnectionMetaData getMetaData() throws JMSException
    {
        checkState();
        // A new metadata object is built on each call.
        return new ConnectionMetaDataImpl();
    }

    /** {@inheritDoc} */
    public ExceptionListener getExceptionListener() throws JMSException
    {
        checkState();
        return exceptionListener;
    }

    /** {@inheritDoc} */
    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        checkState();
        // Registering a listener also closes the window for setClientID.
        allowChangeClientId = false;
        this.exceptionListener = listener;
    }

    void onException(JMSException e)
    {
        // Without a registered listener the exception is dropped.
        if (exceptionListener != null)
            exceptionListener.onException(e);
    }

    /** {@inheritDoc} */
    public void start() throws JMSException
    {
        checkState();
        // The client-ID window closes even when the connection is already started.
        allowChangeClientId = false;
        // Double-checked on the volatile flag: the outer test skips locking once started, and the
        // inner test keeps two threads from both sending StartConnection.
        if (!started) {
            synchronized (this) {
                if (!started) {
                    try {
                        requestor.request(new StartConnection());
                        waitSessionStart();
                        // Set last, so if the request fails started stays false and a later start
                        // retries the whole sequence.
                        started = true;
                    } catch (MessageQueueException e) {
                        throw JMSExceptionConverter.convert(e);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    public void stop() throws JMSException
    {
        checkState();
        allowChangeClientId = false;
        if (started) {
            synchronized (this) {
                if (started) {
                    try {
                        StopConnection stop = new StopConnection();
                        // The stop request is given a 30000 ms wait timeout.
                        stop.setWaitTimeout(30000L);
                        requestor.request(stop);
                        // Sessions are stopped only after the server accepted the stop; a failed
                        // request leaves started true.
                        waitSessionStop();
                        started = false;
                    } catch (MessageQueueException e) {
                        throw JMSExceptionConverter.convert(e);
                    }
                }
            }
        }
    }

    /** Is this connection started. */
    boolean isStarted()
    {
        synchronized (this) {
            return started;
        }
    }

    /** Tries to create a session on the broker. */
    protected int doCreateSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        checkState();
        allowChangeClientId = false;
        // The server assigns the session ID; nothing is registered locally here, because
        // createSession does that with the returned ID.
        CreateSession packet = new CreateSession(transacted, acknowledgeMode);
        try {
            CreateSession reply = requestor.request(packet);
            return reply.getSessionId();
        } catch (MessageQueueException e) {
            throw JMSExceptionConverter.convert(e);
        }
    }

    /**
     * Validates the session arguments and returns the acknowledgement mode to use for the <CODE>Session</CODE>.
     */
    public static int checkSessionArgument(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // Examples: (false, 2) returns 2; (false, 0) and (false, 4) throw; (true, 1) returns 0
        // because a transacted session ignores the requested mode.
        if (!transacted) {
            if (acknowledgeMode == Session.SESSION_TRANSACTED) {
                throw new JMSException(
                        "acknowledgeMode SESSION_TRANSACTED cannot be used for an non-transacted Session");
            } else if (acknowledgeMode < 0 || acknowledgeMode > 3) {
                throw new JMSException("invalid acknowledgeMode: " + acknowledgeMode + ". Valid values are "
                        + "Session.AUTO_ACKNOWLEDGE (1), "
                        + "Session.CLIENT_ACKNOWLEDGE (2), Session.DUPS_OK_ACKNOWLEDGE (3) "
                        + "or for transacted sessions Session.SESSION_TRANSACTED (0)");
            }
        } else {
            acknowledgeMode = Session.SESSION_TRANSACTED;
        }
        return acknowledgeMode;
    }

    /** {@inheritDoc} */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        acknowledgeMode = checkSessionArgument(transacted, acknowledgeMode);
        // The server-side session exists before the local SessionImpl is built, and it becomes
        // reachable for DeliverMessage routing only after addSession.
        int sessionId = doCreateSession(transacted, acknowledgeMode);
        SessionImpl session = new SessionImpl(this, sessionId, transacted, acknowledgeMode);
        addSession(session);
        return session;
    }

    void addSession(SessionImpl session)
    {
        // Writers take the write lock so getSession and getSessions never see the list in the
        // middle of an update.
        sessions.w_lock();
        try {
            sessions.add(session);
        } finally {
            sessions.w_unlock();
        }
    }

    void removeSession(SessionImpl session)
    {
        sessions.w_lock();
        try {
            sessions.remove(session);
        } finally {
            sessions.w_unlock();
        }
    }

    SessionImpl getSession(int sessionId)
    {
        // Linear scan under the read lock; it returns null when no session has the ID, which
        // serviceRequest then reports as an error.
        RWArrayList<SessionImpl> sessions = this.sessions;
        sessions.r_lock();
        try {
            int count = sessions.size();
            for (int i = 0; i < count; i++) {
                SessionImpl session = sessions.get(i);
                if (session.getSessionId() == sessionId)
                    return session;
            }
            return null;
        } finally {
            sessions.r_unlock();
        }
    }

    /**
     * A shared zero-length array passed to toArray, so a correctly sized new array is created on
     * each call.
     */
    private static final SessionImpl[] EMPTY_SESSION_ARRAY = new SessionImpl[0];

    private SessionImpl[] getSessions()
    {
        sessions.r_lock();
        try {
            // The copy lets callers iterate and call into sessions after the read lock is
            // released, unaffected by later adds or removals.
            return sessions.toArray(EMPTY_SESSION_ARRAY);
        } finally {
            sessions.r_unlock();
        }
    }

    /** {@inheritDoc} */
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
            ServerSessionPool pool, int maxMessages) throws JMSException
    {
        checkState();
        allowChangeClientId = false;
        SessionImpl session = null;
        MessageConsumer consumer = null;
        ConnectionConsumerImpl connConsumer = null;
        try {
            // Each connection consumer gets its own non-transacted AUTO_ACKNOWLEDGE session with a
            // consumer whose noLocal is false.
            session = (SessionImpl)createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(destination, messageSelector, false);
            connConsumer = new ConnectionConsumerImpl(session, pool, maxMessages);
            // The ConnectionConsumerImpl becomes the consumer's listener, and the connection's
            // current exception listener is copied to it; a listener set later is not passed on.
            consumer.setMessageListener(connConsumer);
            connConsumer.setExceptionListener(exceptionListener);
            return connConsumer;
        } catch (JMSException ex) {
            // On failure the session created above is closed, and errors from close are ignored so
            // the original exception reaches the caller.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
            throw ex;
        }
    }

    /**
     * Works like createConnectionConsumer but uses a durable subscriber; here the
     * ServerSessionPool is the parameter named session, and sess is the new JMS session.
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
            String messageSelector, ServerSessionPool session, int maxMessages) throws JMSException
    {
        checkState();
        allowChangeClientId = false;
        SessionImpl sess = null;
        MessageConsumer consumer = null;
        ConnectionConsumerImpl connConsumer = null;
        try {
            sess = (SessionImpl)createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = sess.createDurableSubscriber(topic, subscriptionName, messageSelector, false);
            connConsumer = new ConnectionConsumerImpl(sess, session, maxMessages);
            consumer.setMessageListener(connConsumer);
            connConsumer.setExceptionListener(exceptionListener);
            return connConsumer;
        } catch (JMSException ex) {
            if (sess != null) {
                try {
                    sess.close();
                } catch (Exception e) {
                }
            }
            throw ex;
        }
    }

    /** {@inheritDoc} */
    public String toString()
    {
        return "[" + this.getClass().getSimpleName() + "," + "connectionId: " + connectionId + "clientID: " + clientId;
    }

    @Override
    protected Exception convertTransportException(Throwable e)
    {
        // Transport failures are wrapped as ConnectionLostException, keeping the message and the
        // cause.
        return new ConnectionLostException(e.getMessage(), e);
    }

    /* 检查消息Size */
    @Override
    public void writeProtocolUnit(DataByteArrayOutputStream dos, ProtocolUnit unit) throws IOException
    {
        // The unit's size is how much the stream grows while it writes, e.g. 100 bytes before and
        // 1124 after gives 1024, which throws with a maximum of 1000; a maximum of 0 or less
        // accepts any size, and the bytes are already in the stream when the exception is thrown.
        int size = dos.size();
        unit.writeContent(dos);
        int t = dos.size() - size;
        if (maxMessageSize <= 0 || t <= maxMessageSize) return;
        throw new IOException(String.format(
                "The message size(%d byte) is bigger than the connection's max(%d byte)", t, maxMessageSize));
    }
}
