/*
 * Serves one JMS client connection on the server: requests arrive from the transport layer,
 * session-scoped ones go to the matching JMSSession and all others run on the server thread pool,
 * with a reply sent when needed. Only request types 0 and 64 (authenticate) are accepted before
 * authentication succeeds. Authentication assigns a client ID, which is recorded in a static set
 * shared by every connection so that duplicates can be rejected. The connection owns its sessions,
 * the temporary queues and topics it created, a cache of built destinations and the durable
 * subscribers registered by name. Start and stop are pushed to existing sessions, and new sessions
 * inherit the started state. On cleanup, sessions are closed, temporary destinations are removed,
 * the client ID is released and a disconnect event is fired.
 */
package com.fensalor.jms.server;

import com.fensalor.jms.channel.JMSServerChannel;
import com.fensalor.jms.channel.JMSServerChannelManager;
import com.fensalor.jms.client.ConnectionFactoryImpl;
import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.destination.QueueImpl;
import com.fensalor.jms.destination.TopicImpl;
import com.fensalor.jms.server.destination.DestinationBuilder;
import com.fensalor.jms.server.destination.DestinationContext;
import com.fensalor.jms.server.destination.JMSDestination;
import com.fensalor.jms.transport.Authenticate;
import com.fensalor.jms.transport.CloseConnection;
import com.fensalor.jms.transport.CloseSession;
import com.fensalor.jms.transport.ConnectionLostException;
import com.fensalor.jms.transport.CreateSession;
import com.fensalor.jms.transport.CreateTemporaryDestination;
import com.fensalor.jms.transport.CreateTemporaryQueue;
import com.fensalor.jms.transport.CreateTemporaryTopic;
import com.fensalor.jms.transport.DeleteDurableSubscription;
import com.fensalor.jms.transport.DeleteTemporaryQueue;
import com.fensalor.jms.transport.DeleteTemporaryTopic;
import com.fensalor.jms.transport.JMSProtocolUnit;
import com.fensalor.jms.transport.SessionOperation;
import com.fensalor.jms.transport.SetClientID;
import com.fensalor.jms.transport.StartConnection;
import com.fensalor.jms.transport.StopConnection;
import com.fensalor.jms.util.EncryptEncoding;
import com.fensalor.logging.Level2;
import com.fensalor.mq.config.resource.DurableSubscriberConfig;
import com.fensalor.mq.queue.LocalQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.queue.TemporaryQueueManager;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.topic.TopicManager;
import com.fensalor.mq.transaction.QueueTransactionFactory;
import com.fensalor.mq.transport.AbstractConnection;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.transport.ReaderThread;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.security.AuthenticationException;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;
import com.fensalor.util.Base64;
import com.fensalor.util.IntHashtable;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.Utils;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Overrides the hooks declared by AbstractConnection (open, serviceRequest, cleanup,
 * connectionClosed, convertTransportException), typed with JMSException and a JMSServerChannel.
 */
public class JMSConnection extends AbstractConnection<JMSException, JMSServerChannel> {
    static {
        // The JMS units must be known before a connection reads its first request.
        JMSProtocolUnit.register();
    }

    /**
     * Supplies the thread pool, the client event monitor and the temporary queue and topic
     * managers used throughout.
     */
    private final MQServer server;
    private final Uuid connectionId;
    /**
     * Cleared at the start of every authenticate request, so a failed re-authentication leaves the
     * connection unauthenticated.
     */
    private boolean authenticated = false;
    private Principal userPrincipal = null;
    private String clientId = null;
    /**
     * Atomic so that only a real change of state (stopped to started or back) walks the sessions;
     * repeated start or stop requests do nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Keyed by session id. Iteration and mutation are done while synchronized on the table itself.
     */
    private final IntHashtable<JMSSession> sessionTable = IntHashtable.make();
    /**
     * Incremented under the lock on this, so ids stay unique within the connection; closed ids are
     * not reused.
     */
    private int nextSessionId = 0;
    /**
     * Maps the client-visible temporary queue address to the local name used by the
     * TemporaryQueueManager.
     */
    private final Map<String, String> tempQueueTable = new ConcurrentHashMap<String, String>();
    /**
     * Same address-to-local-name mapping for temporary topics, used with the TopicManager.
     */
    private final Map<String, String> tempTopicTable = new ConcurrentHashMap<String, String>();
    /**
     * Static, so client IDs are checked for duplicates across every JMSConnection in the process;
     * doSetClientID synchronizes on it.
     */
    private static final Set<String> clientIdSet = Utils.newSet();
    /**
     * Must be set through setDestinationBuilder before createDestination needs to build a
     * destination that is not cached.
     */
    private DestinationBuilder builder;
    /**
     * Durable subscriber consumers keyed by id; putIfAbsent in addDurableSubscriber allows one
     * consumer per id.
     */
    private final ConcurrentHashMap<String, JMSConsumer> durables = new ConcurrentHashMap<String, JMSConsumer>();
    
    /**
     * Plain HashMap; the locked paths synchronize on the map itself. Entries are stored under the
     * built destination's id.
     */
    private final Map<String, JMSDestination> jmsDestinations = new HashMap<String, JMSDestination>();
    private InetAddress address;
    /**
     * Passed along with the connect and disconnect events.
     */
    private String snapshot;

    /**
     * String form of connectionId, computed once for the event monitor calls.
     */
    private final String connectionIdString;
    
    /**
     * Taken from the Authenticate request; null until authentication runs.
     */
    private String checkSumAlg;

	public String getCheckSumAlg() {
		return checkSumAlg;
	}

	public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }
    
    /**
     * Looks up a destination already built by createDestination, using the key it was stored under
     * (JMSDestination.getId()).
     */
    public JMSDestination getJMSDestination(String address){
    	synchronized (jmsDestinations) {
    		return jmsDestinations.get(address);
		}
    }
    
    @Override
    public void open(Socket socket, ReaderThread reader) throws IOException,JMSException {
        super.open(socket, reader);
        server.getClientEventMonitor().fireConnect(this.connectionIdString, snapshot);
    }

    /**
     * Each connection gets a fresh Uuid, which identifies it to the channel and in client events.
     */
    public JMSConnection(MQServer server, JMSServerChannel channel) {
        super(channel);
        this.server = server;
        connectionId = Uuid.create();  
        connectionIdString = connectionId.toString();
    }

    public MQServer getServer() {
        return server;
    }

    @Override
    protected ThreadPool getThreadPool() {
        return server.getThreadPool();
    }

    @Override
    public Uuid getConnectionId() {
        return connectionId;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    protected void cleanup() {
        synchronized (sessionTable) {
            for (JMSSession session : sessionTable.values())
                session.close();
            sessionTable.clear();
        }
        deleteAllTemporaryQueues();
        deleteAllTemporaryTopics();
        clientIdSet.remove(clientId);// remove the clientId , so that can reuse the id for other connection.
        clientId = null;
        server.getClientEventMonitor().fireDisConnect(this.connectionIdString, snapshot);
    }

    @Override
    protected void connectionClosed(Throwable exception) {
        channel.removeConnection(connectionId);
    }

    /**
     * Dispatches a connection-level request by its numeric type. Type 0 is a no-op and type 64
     * runs before the authentication check. Every other type requires authentication, and an
     * unknown type is rejected with the request's class name. Types 89 and 91 both go to
     * doCreateTemporaryDestination, which picks queue or topic from the parsed address.
     */
    private void serviceConnectionRequest(ProtocolUnit request) throws Exception {
        // nothing to do for request type 0
        if (request.getType() == 0)
            return;
        if (request.getType() == 64) {
            doAuthenticate((Authenticate) request);
            return;
        }
        
        if (!authenticated) throw new JMSSecurityException("User not authenticated");

        switch (request.getType()) {
        case 65:
            doSetClientID((SetClientID) request);
            break;

        case 66:
            doStartConnection((StartConnection) request);
            break;

        case 67:
            doStopConnection((StopConnection) request);
            break;

        case 68:
            close((CloseConnection) request);
            break;

        case 69:
            doCreateSession((CreateSession) request);
            break;

        case 70:
            doCloseSession((CloseSession) request);
            break;

        case 89:
            doCreateTemporaryDestination((CreateTemporaryQueue) request);
            break;

        case 90:
            doDeleteTemporaryQueue((DeleteTemporaryQueue) request);
            break;

        case 91:
            doCreateTemporaryDestination((CreateTemporaryTopic) request);
            break;

        case 92:
            doDeleteTemporaryTopic((DeleteTemporaryTopic) request);
            break;

        case 93:
            doDeleteDurableSubscription((DeleteDurableSubscription) request);
            break;
        default:
            throw new JMSException("Unknown request type: " + request.getClass().getName());
        }
    }

    @Override
    protected void serviceRequest(final ProtocolUnit request) {
        if (request instanceof SessionOperation) {
            int sessionId = ((SessionOperation) request).getSessionId();
            JMSSession session = sessionTable.get(sessionId);
            if (session == null) {
                request.setException(new JMSException("Session not found"));
                sendReplyIfNeed(request);
            } else {
                session.serviceRequest(request);
            }
        } else {
            getThreadPool().run(new Runnable() {
                @Override
                public void run() {
                    try {
                        serviceConnectionRequest(request);
                    } catch (Throwable e) {
                        request.setException(e);
                    }
                    sendReplyIfNeed(request);
                }
            });
        }
    }

    /**
     * Checks the channel limit and resolves the optional named factory, which must exist if named.
     * It then logs on by credential type: 0 anonymous needs a named factory that allows anonymous
     * access, 1 impersonates an access token, 2 uses a plain password, and 3 Base64-decodes then
     * decrypts the password with the requested algorithm. Any failure is rethrown as a
     * JMSSecurityException with the original cause attached.
     */
    private void doAuthenticate(Authenticate req) throws Exception {
        checkConectionLimit();
        
        authenticated = false;
        userPrincipal = null;
        ConnectionFactoryImpl connectionFactory = null;
        String connectionFactoryName = req.getConnectionFactoryName();
        if (connectionFactoryName != null) {
            connectionFactory = (ConnectionFactoryImpl) JMSServerChannelManager.getInstance().getConnectionFactory(connectionFactoryName);
            if (connectionFactory == null) {
                throw new JMSException("Invalid connection factory name: " + connectionFactoryName);
            }
        }
        SecurityController controller = Security.getSecurityController();
        switch (req.getCredentialType()) {
        case 0: // anonymous
            if (connectionFactory != null && connectionFactory.getAnonymous()) {
                userPrincipal = Security.ANONYMOUS;
                authenticated = true;
                log.log(Level2.DEBUG, "Anonymous user");
            } else {
                throw new JMSSecurityException("Anonymous access is not allowed");
            }
            break;

        case 1: // access token
            try {
                controller.impersonate(req.getAccessToken());
                userPrincipal = controller.getCurrentUser();
                authenticated = true;
                log.log(Level2.DEBUG, "Authenticated: " + userPrincipal);
            } catch (SecurityException e) {
                JMSException ex = new JMSSecurityException(e.getMessage());
                ex.initCause(e);
                throw ex;
            } finally {
                // revertToSelf runs only after impersonate and getCurrentUser both succeeded.
                if (authenticated)
                    controller.revertToSelf();
            }
            break;

        case 2: // user name and plain password
            try {
                userPrincipal = controller.logonUser(req.getUsername(), req.getPassword()).getUserPrincipal();
                authenticated = true;
                log.log(Level2.DEBUG, "Authenticated: " + userPrincipal);
            } catch (AuthenticationException e) {
                JMSException ex = new JMSSecurityException("Invalid user name or password");
                ex.initCause(e);
                throw ex;
            }
            break;
            
        case 3: // user name and Base64-encoded encrypted password
                try {
                	String user = req.getUsername();
                	String pd = req.getPassword();
                	String algorithm = req.getAlgorithm();
                	byte[] decodePasswd = Base64.decode(pd);
                	
                    // new String(byte[]) turns the decrypted bytes into text with the platform
                    // default charset.
                    userPrincipal = controller.logonUser(user, new String(EncryptEncoding.decode(algorithm,null, decodePasswd))).getUserPrincipal();
                    authenticated = true;
                    log.log(Level2.DEBUG, "Authenticated: " + userPrincipal);
                } catch (Exception e) {
                    JMSException ex = new JMSSecurityException("Invalid user name or password");
                    ex.initCause(e);
                    throw ex;
                }
                break;

        default:
            throw new JMSException("Unknow credential type: " + req.getCredentialType());
        }

        // The factory's client ID wins when present; otherwise a random Uuid string is used.
        // Either way it joins the shared set.
        if (connectionFactory != null && connectionFactory.getClientID() != null) {
        	this.clientId = connectionFactory.getClientID();
        } else {
        	this.clientId = Uuid.create().toString();
        }
        //add the clientId to the set , for check the duplicate clientId
        clientIdSet.add(clientId);
        this.checkSumAlg = req.getCheckSumAlg();
        // The reply carries back the connection id and the router name.
        req.setConnectionId(connectionId);
		req.setRouter(MQServer.getInstance().getRouterName());
    }

    /**
     * Uses a strict greater-than: with a limit of 10, a count of 10 passes and 11 throws.
     */
    private void checkConectionLimit() throws JMSException {
	    if(getChannel().getConnectionCount()>getChannel().getConnectionLimit()){
	        String msg = "jms channel's connection count reached its limit: ["+getChannel().getConnectionLimit()+ " connections].Please wait for others connection to be disconnected or adjust the connection count limit.";
	        throw new JMSException(msg);
	    }
    }

    /**
     * A null ID asks for the current one, which is written into the reply. A given ID is checked
     * and swapped under the set's lock. An ID equal to this connection's current one is also
     * rejected, since it is already in the set.
     */
    private void doSetClientID(SetClientID req) throws Exception {
        String clientId = req.getClientId();
        // NO client Id is provided
        if (clientId == null) {
          req.setClientId(this.clientId);
        } else {
        	synchronized(clientIdSet){
        		// client Id is duplicate , so throw exception
        	if (clientIdSet.contains(clientId))
                throw new InvalidClientIDException("the clientId is duplicate:"+clientId);
        	// remove the old clientid first, then add the new one.
        	clientIdSet.remove(this.clientId);
        	this.clientId = clientId; 
        	clientIdSet.add(this.clientId);
        	}
        }
    }

    private void doStartConnection(StartConnection req) throws Exception {
        // Only the stopped-to-started transition starts the sessions, under the table lock.
        if (started.compareAndSet(false, true)) {
            synchronized (sessionTable) {
                for (JMSSession session : sessionTable.values())
                    session.start();
            }
        }
    }

    private void doStopConnection(StopConnection req) throws Exception {
        if (started.compareAndSet(true, false)) {
            synchronized (sessionTable) {
                for (JMSSession session : sessionTable.values())
                    session.stop();
            }
        }
    }

    /**
     * Ids start at 0 and count up: the first session is 0 and the second is 1. The new session is
     * registered before its id is returned, and it is started at once if the connection is already
     * started.
     */
    private void doCreateSession(CreateSession req) throws Exception {
        int sessionId;
        // The uniqueness of session id is required for one connection.
        synchronized (this) {
            sessionId = nextSessionId++;
        }
        
        JMSSession session = new JMSSession(this, sessionId, req.getTransacted(), req.getAcknowledgeMode());
        synchronized (sessionTable) {
            sessionTable.put(sessionId, session);
        }
        req.setSessionId(sessionId);
        if (started.get()){
            session.start();
        }
        server.getClientEventMonitor().fireSessionCreate(this.connectionIdString, session.getSessionId());
    }

    /**
     * The session is closed before it leaves the table, and then a close event is fired with its
     * id. An unknown id throws "Invalid session ID".
     */
    private void doCloseSession(CloseSession req) throws Exception {
        int sessionId = req.getSessionId();
        JMSSession session = sessionTable.get(sessionId);
        if (session == null)
            throw new JMSException("Invalid session ID");
        session.close();
        synchronized (sessionTable) {
            sessionTable.remove(sessionId);
        }
        server.getClientEventMonitor().fireSessionClose(this.connectionIdString, session.getSessionId());
    }


    /**
     * Double-checked lookup: a miss is checked again under the map's lock before building. The
     * built destination gets its permissions initialised before it is cached, so other threads
     * never read an uninitialised entry from the map. The builder returning null becomes an
     * InvalidDestinationException.
     */
    public JMSDestination createDestination(String dest) throws Exception {
    	JMSDestination jmsDest = jmsDestinations.get(dest);
        if ( jmsDest == null){
        	synchronized (jmsDestinations) {
				jmsDest = jmsDestinations.get(dest);
				if(jmsDest == null){
	                DestinationImpl address = DestinationImpl.fromAddress(dest);
				    DestinationContext context = new DestinationContext(this);
					jmsDest = builder.build(address, context);
					if (jmsDest == null)
			            throw new InvalidDestinationException("Invalid destination");
					jmsDest.initPermission();
					jmsDestinations.put(jmsDest.getId(), jmsDest);
				}
			}
        }
        return jmsDest;
    }

    /**
     * If the address names no template, the server's default temporary template is used. A queue
     * or topic is created under its local name and recorded for cleanup; any other destination
     * type is ignored.
     */
    private void doCreateTemporaryDestination(CreateTemporaryDestination req) throws Exception {
        DestinationImpl dest = DestinationImpl.fromAddress(req.getAddress());
        String local = dest.getLocalName();
        String templateName = dest.getTemplateName();
        if(StringUtils.isEmpty(templateName)) templateName = server.getDefaultTempTemplateQueueName();
        if (dest instanceof QueueImpl) {
            server.getTemporaryQueueManager().createTemporaryQueue(local, templateName);
            addTempQueue(dest.getAddress(), local);
        } else if (dest instanceof TopicImpl) {
            server.getTopicManager().createTemporaryBroker(local,templateName);
            addTempTopic(dest.getAddress(), local);
        }
    }

    /**
     * Refuses while the queue has any consumer. The address mapping is removed before the queue
     * itself is removed.
     */
    private void doDeleteTemporaryQueue(DeleteTemporaryQueue req) throws Exception {
        String address = req.getTemporaryQueueId();
        String local = tempQueueTable.get(address);
        if (local == null) {
            throw new JMSException("No such temporary queue,id: " + address);
        }

        TemporaryQueueManager qm = server.getTemporaryQueueManager();
        if (qm.getMessageQueue(local).getConsumerCount() != 0) {
            throw new javax.jms.IllegalStateException("Temporary queue is in use");
        }
        tempQueueTable.remove(address);
        qm.removeTemporaryQueue(local);
    }

    /**
     * Each failure is logged and the loop goes on to the rest; the table is cleared even if some
     * removals failed.
     */
    private void deleteAllTemporaryQueues() {
        TemporaryQueueManager qm = server.getTemporaryQueueManager();
        for (String queue : tempQueueTable.values()) {
            try {
                qm.removeTemporaryQueue(queue);
            } catch (Exception e) {
                log.log(Level2.ERROR, "Exception deleting temporary queue." + e);
            }
        }
        tempQueueTable.clear();
    }

    /**
     * Resolves the broker from the local name and refuses while its topic has any consumer. The
     * mapping is dropped before the broker is removed.
     */
    private void doDeleteTemporaryTopic(DeleteTemporaryTopic req) throws Exception {
        String address = req.getTemporaryTopicId();
        String local = tempTopicTable.get(address);
        if (local == null) {
            throw new JMSException("No such temporary topic,id: " + address);
        }

        TopicManager tm = server.getTopicManager();
        TopicBroker topicBroker = tm.getTopicBroker(local);
        int consumerCount = tm.getTopicConsumers(topicBroker.getTopicName());
        if (consumerCount != 0) {
            throw new javax.jms.IllegalStateException("Temporary topic is in use");
        }

        tempTopicTable.remove(address);
        tm.removeTemporaryTopicBroker(topicBroker);
    }

    /**
     * Like deleteAllTemporaryQueues: errors are logged, the loop continues and the table is
     * cleared at the end.
     */
    private void deleteAllTemporaryTopics() {
        TopicManager tm = server.getTopicManager();
        for (String topicName : tempTopicTable.values()) {
            try {
                tm.removeTemporaryTopicBroker(tm.getTopicBroker(topicName));
            } catch (Exception e) {
                log.log(Level2.ERROR, "Exception deleting temporary topic: " + e);
            }
        }
        tempTopicTable.clear();
    }

    /**
     * The destination must be null or this server's router name. The subscription name combines
     * the durable name with this connection's client ID, so the same durable name under another
     * client ID is a different subscription.
     */
    private void doDeleteDurableSubscription(DeleteDurableSubscription req) throws Exception {
        String destName = req.getDestination();
        // Cannot support delete remote durable subscription
        if (destName != null && !server.getRouterName().equals(destName)) {
            throw new Exception("Unsupported delete remote durable subscription.");
        }

        TopicManager tm = server.getTopicManager();
        String subscriptionName = DurableSubscriberConfig.makeSubscriptionName(req.getDurableName(), this.getClientId());
        LocalQueue queue = tm.getSubscribe(subscriptionName).getDurableQueue();
        
        // drop the durable queue's transaction info from every session
        Collection<JMSSession> jmsSessions = null;
        // Sessions are copied under the lock so that removeTransactionInfo runs without holding
        // the table lock.
        synchronized (sessionTable) {
            jmsSessions = new ArrayList<JMSSession>(sessionTable.values());
        }
        // Transaction info for the durable queue's group is dropped from every session before
        // unsubscribing.
        String groupName = new QueueTransactionFactory(queue).getGroupName();
        for (JMSSession jmsSession : jmsSessions) {
            jmsSession.removeTransactionInfo(groupName);
        }
        tm.unsubscribe(req.getDurableName(), this.getClientId());
        durables.remove(req.getDurableName());
    }

    @Override
    protected Exception convertTransportException(Throwable e) {
        return new ConnectionLostException(e.getMessage(), e);
    }

    public boolean isStarted() {
        return started.get();
    }

    public int getSessionCount() {
        return sessionTable.size();
    }

    /**
     * Adds received and sent counts across all sessions; e.g. sessions with 3+2 and 1+0 give 6.
     */
    public int getMessageCount() {
        int n = 0;
        Collection<JMSSession> sessions = null;
        synchronized (sessionTable) {
            sessions = sessionTable.values();
        }
        for (JMSSession session : sessions)
            n += session.getMessageReceivedCount() + session.getMessageSendedCount();
        return n;
    }

    public int getMessageReceivedCount() {
        int n = 0;
        Collection<JMSSession> sessions = null;
        synchronized (sessionTable) {
            sessions = sessionTable.values();
        }
        for (JMSSession session : sessions)
            n += session.getMessageReceivedCount();
        return n;
    }

    public int getMessageSendedCount() {
        int n = 0;
        Collection<JMSSession> sessions = null;
        synchronized (sessionTable) {
            sessions = sessionTable.values();
        }
        for (JMSSession session : sessions)
            n += session.getMessageSendedCount();
        return n;
    }

    public void setDestinationBuilder(DestinationBuilder builder) {
        this.builder = builder;
    }

    DestinationBuilder getDestinationBuilder() {
        return builder;
    }


    /**
     * Records an address-to-local-name mapping so that a delete request or cleanup can find and
     * remove the queue.
     */
    public void addTempQueue(String address, String localName) {
        synchronized (tempQueueTable) {
            tempQueueTable.put(address, localName);
        }
    }

    public void addTempTopic(String address, String localName) {
        synchronized (tempTopicTable) {
            tempTopicTable.put(address, localName);
        }
    }

	public boolean existDurableSubscriber(String id) {
		return durables.containsKey(id);
	}

	public void removeDurableSubscriber(String id) {
		this.durables.remove(id);
	}

	/**
	 * putIfAbsent makes the check and insert atomic; an existing consumer stays in place and the
	 * call throws.
	 */
	public void addDurableSubscriber(String id, JMSConsumer consumer) throws MessageQueueException {
		JMSConsumer oldOne = this.durables.putIfAbsent(id, consumer);
		if(oldOne != null) {
			throw new MessageQueueException("Durable Subscriber already exists!");
		}
	}
	
	/**
	 * Set before open so that the connect event includes it.
	 */
	public void setSnapshot(String snapshot){
	    this.snapshot = snapshot;
	}
	
	public String getSnapshot(){
	    return this.snapshot;
	}
}
