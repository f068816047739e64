/*
 * JMS queue and topic connection factory that holds client settings: credentials, client ID,
 * message defaults, server channel, size limit, socket linger and checksum algorithm.
 * createConnectionFactoryImpl turns these into a ConnectionFactoryImpl for the host and port of a
 * given URI. Defaults follow JMS where it has them: persistent delivery, the default priority, and
 * a time to live of 0, which JMS treats as no expiry. Subclasses are expected to choose the URI
 * and make the connections.
 */
package com.fensalor.jms.client;

import com.fensalor.mq.server.MQConnectionFactory;

import java.io.Serializable;
import java.net.URI;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;

public abstract class BaseConnectionFactoryImpl implements QueueConnectionFactory, TopicConnectionFactory, Serializable,
        MQConnectionFactory {

    private static final long serialVersionUID = 7490943315564421736L;

    /**
     * A value of -1 marks soLinger as not set.
     */
    public static final int DEF_SOLINGER = -1;

    /**
     * 4096 * 1024 = 4,194,304.
     */
    public static final int DEF_MAX_MESSAGE_SIZE = 4096 * 1024;

    protected String name;

    protected String jndiName;

    protected boolean secure;

    protected boolean anonymous;

    protected String userName;

    protected String password;

    protected String clientID;

    protected int defaultDeliveryMode = DeliveryMode.PERSISTENT;

    protected int defaultPriority = Message.DEFAULT_PRIORITY;

    protected long defaultTimeToLive = 0;

    /**
     * Name of the server channel a connection asks for unless one is set.
     */
    protected String serverChannel = "default";

    protected int maxMessageSize = DEF_MAX_MESSAGE_SIZE;

    protected int soLinger = DEF_SOLINGER;

    private String checkSumAlg;

    /**
     * Reads host and port from the URI; java.net.URI gives -1 when no port is given. Every setting
     * except name, jndiName and checkSumAlg is copied to the new factory, so later changes here do
     * not reach factories already built.
     */
    protected ConnectionFactoryImpl createConnectionFactoryImpl(URI connectUri) throws Exception {
        String host = connectUri.getHost();
        int port = connectUri.getPort();
        ConnectionFactoryImpl cf = new ConnectionFactoryImpl(host, port);
        cf.setAnonymous(anonymous);
        cf.setClientID(clientID);
        cf.setDefaultDeliveryMode(defaultDeliveryMode);
        cf.setDefaultPriority(defaultPriority);
        cf.setDefaultTimeToLive(defaultTimeToLive);
        cf.setMaxMessageSize(maxMessageSize);
        cf.setPassword(password);
        cf.setSecure(secure);
        cf.setServerChannel(serverChannel);
        cf.setSoLinger(soLinger);
        cf.setUserName(userName);
        return cf;
    }

    public boolean getAnonymous() {
        return anonymous;
    }

    public String getClientID() {
        return clientID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setDefaultDeliveryMode(int delivery) {
        defaultDeliveryMode = delivery;
    }

    public void setDefaultPriority(int priority) {
        defaultPriority = priority;
    }

    public void setDefaultTimeToLive(long ttl) {
        defaultTimeToLive = ttl;
    }

    public String getServerChannel() {
        return serverChannel;
    }

    public void setServerChannel(String serverChannel) {
        this.serverChannel = serverChannel;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxSize) {
        maxMessageSize = maxSize;
    }

    public boolean getSecure() {
        return this.secure;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getDefaultDeliveryMode() {
        return defaultDeliveryMode;
    }

    public int getDefaultPriority() {
        return defaultPriority;
    }

    public long getDefaultTimeToLive() {
        return defaultTimeToLive;
    }

    public int getSoLinger() {
        return soLinger;
    }

    public void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    /**
     * @return the checkSumAlg
     */
    public String getCheckSumAlg() {
        return checkSumAlg;
    }

    /**
     * @param checkSumAlg
     *                the checkSumAlg to set
     */
    public void setCheckSumAlg(String checkSumAlg) {
        this.checkSumAlg = checkSumAlg;
    }

}
