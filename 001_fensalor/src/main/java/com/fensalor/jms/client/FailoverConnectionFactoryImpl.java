/*
 * Connection factory that spreads connection attempts over the member URIs of one composite URI.
 * The constructor parses the URI and reads reconnectAttempts and reconnectDelay from its
 * parameters, and the first create call builds one ConnectionFactoryImpl per member. Every create
 * call then goes through loopCreate. That loop first tries the factory that last succeeded and
 * otherwise walks the members in order, sleeping between failures, until a connection is made or
 * the attempt limit runs out.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.mq.util.URISupport;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;

public class FailoverConnectionFactoryImpl extends BaseConnectionFactoryImpl {
    /**
     * The maximum number of reconnect attempts before an error is thrown to the client
     */
    public static final String PARAMETER_RECONNECT_ATTEMPTS = "reconnectAttempts";

    /**
     * Reconnect delay, in ms
     */
    public static final String PARAMETER_RECONNECT_DELAY = "reconnectDelay";

    public static final boolean DEF_DEBUG_CONNECT_ERROR = false;

    public static final int DEF_RECONNECT_ATTEMPTS = 0;

    public static final int DEF_RECONNECT_DELAY = 5000;
    private static final long serialVersionUID = -5703873768689803303L;
    private String uri;

    private enum ConnetionType {
        Common, Queue, Topic
    }

    /**
     * 指定重新连接之前的毫秒数,默认为5000毫秒
     */
    private int reconnectDelay = DEF_RECONNECT_DELAY;
    /**
     * 连接失败前的重试次数,默认为0:无限尝试
     */
    private int reconnectAttempts = DEF_RECONNECT_ATTEMPTS;

    private final URISupport.CompositeData uriData;

    /**
     * One factory per member URI, in URI order; filled once by initConnectionFactoryImpl, which
     * locks the list itself.
     */
    private final List<ConnectionFactoryImpl> singelCfs = new ArrayList<>();

    /**
     * 当前正在使用的ConnectionFactoryImpl
     */
    private volatile ConnectionFactoryImpl usingCF;

    private static final Logger log = Logger.getLogger(FailoverConnectionFactoryImpl.class.getName());

    /**
     * Serializes loopCreate across threads, including the sleeps between attempts.
     */
    private final Object sync = new Object();
    private boolean debugConnectError = DEF_DEBUG_CONNECT_ERROR;

    public FailoverConnectionFactoryImpl(String url) throws Exception {
        this.uri = url;
        uriData = URISupport.parseComposite(new URI(url));
        Map parameters = uriData.getParameters();

        // A missing or empty parameter keeps its default, 0 attempts (unlimited) or a 5000 ms
        // delay; a non-numeric value makes the constructor throw NumberFormatException.
        String optionValue = (String) parameters.get(PARAMETER_RECONNECT_ATTEMPTS);
        if (!StringUtils.isEmpty(optionValue)) {
            this.reconnectAttempts = Integer.parseInt(optionValue);
        }
        optionValue = (String) parameters.get(PARAMETER_RECONNECT_DELAY);
        if (!StringUtils.isEmpty(optionValue)) {
            this.reconnectDelay = Integer.parseInt(optionValue);
        }
    }

    private void initConnectionFactoryImpl() throws JMSException {
        // Locking the list ensures that concurrent first calls build the member factories only
        // once.
        synchronized (singelCfs) {
            if (singelCfs.size() == 0) {
                try {
                    for (URI uri : uriData.getComponents()) {
                        singelCfs.add(createConnectionFactoryImpl(uri));
                    }
                } catch (Exception e) {
                    throw JMSExceptionConverter.createJMSExecption("Failed to parse uri", e);
                }
            }
        }
    }

    private Connection loopCreate(String userName, String password, ConnetionType type) throws JMSException {
        // A limit of 0 or less becomes Integer.MAX_VALUE, which means retries are effectively
        // unlimited.
        int loop = (this.reconnectAttempts <= 0) ? Integer.MAX_VALUE : this.reconnectAttempts;
        int start = 0;
        synchronized (sync) {
            for (int i = 0; i < loop; i++) {
                // start wraps to 0, so members are tried round-robin. With reconnectAttempts 3 and
                // members A and B, the order is A, B, A, and then the loop throws.
                if (start >= singelCfs.size()) {
                    start = 0;
                }
                try {
                    // A factory that has already worked is tried first. If it fails, usingCF is
                    // cleared and the next attempt takes the member at index start.
                    if (usingCF != null) {
                        return createConnection(usingCF, userName, password, type);
                    } else {
                        ConnectionFactoryImpl cf = singelCfs.get(start);
                        Connection conn = createConnection(cf, userName, password, type);
                        // The factory is remembered only after a success, so later calls reuse
                        // this member.
                        usingCF = cf;
                        return conn;
                    }
                } catch (Exception e) {
                    // Every failure clears the remembered factory and moves on to the next member;
                    // a positive delay is slept before the next try.
                    usingCF = null;
                    start = start + 1;
                    if (reconnectDelay > 0) {
                        log.info("Reconnect after ms:" + reconnectDelay);
                        try {
                            Thread.sleep(reconnectDelay);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored, and the wait ends with a
                            // JMSException instead of another retry.
                            Thread.currentThread().interrupt();
                            throw JMSExceptionConverter.createJMSExecption("Interrupted while waiting to reconnect", ie);
                        }
                    }
                    continue;
                }
            }
        }
        // Reached only when every attempt failed; the message shows the configured attempt count,
        // not the loop bound.
        throw new JMSException(String.format("Failed to create connection[%s] affter times[%d]", uri, reconnectAttempts));
    }

    /**
     * Dispatches on the requested connection kind and rethrows any failure to loopCreate. With
     * debugConnectError set, the stack trace is logged at SEVERE; otherwise only a one-line info
     * message is logged.
     */
    private Connection createConnection(ConnectionFactoryImpl cf, String userName, String password, ConnetionType type) throws Exception {
        log.info("Try to create connection by ConnectionFactory:" + cf);
        try {
            Connection conn = null;
            switch (type) {
                case Common: {
                    conn = cf.createConnection(userName, password);
                    break;
                }
                case Queue: {
                    conn = cf.createQueueConnection(userName, password);
                    break;
                }
                case Topic: {
                    conn = cf.createTopicConnection(userName, password);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported Connetion type:" + type);
            }
            log.info("Sucess to create connection:" + cf);
            return conn;
        } catch (Exception e) {
            String msg = "Failed to create connection by ConnectionFactory:" + cf;
            if (debugConnectError) {
                log.log(Level.SEVERE, msg, e);
            } else {
                log.info(msg);
            }
            throw e;
        }
    }

    @Override
    public Connection createConnection() throws JMSException {
        // Uses the credentials held by the base class.
        return createConnection(this.userName, this.password);

    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        initConnectionFactoryImpl();
        return loopCreate(userName, password, ConnetionType.Common);
    }

    @Override
    public TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(this.userName, this.password);
    }

    @Override
    public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
        initConnectionFactoryImpl();
        // The cast holds because loopCreate called createTopicConnection for the Topic kind.
        return (TopicConnection) loopCreate(userName, password, ConnetionType.Topic);
    }

    @Override
    public QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(this.userName, this.password);
    }

    @Override
    public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
        initConnectionFactoryImpl();
        return (QueueConnection) loopCreate(userName, password, ConnetionType.Queue);
    }

    /**
     * @return the reconnectAttempts
     */
    public int getReconnectAttempts() {
        return reconnectAttempts;
    }

    /**
     * @param reconnectAttempts the reconnectAttempts to set
     */
    public void setReconnectAttempts(int reconnectAttempts) {
        // Read at the next loopCreate call; 0 or less means unlimited.
        this.reconnectAttempts = reconnectAttempts;
    }

    /**
     * @return the reconnectDelay
     */
    public int getReconnectDelay() {
        return reconnectDelay;
    }

    /**
     * @param reconnectDelay the reconnectDelay to set
     */
    public void setReconnectDelay(int reconnectDelay) {
        // A value of 0 or less retries immediately without sleeping.
        this.reconnectDelay = reconnectDelay;
    }

    URISupport.CompositeData getUriData() {
        return uriData;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Changes only the text used in the failure message; the parsed members stay as the
     * constructor built them.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isDebugConnectError() {
        return debugConnectError;
    }

    public void setDebugConnectError(boolean debugConnectError) {
        this.debugConnectError = debugConnectError;
    }
}
