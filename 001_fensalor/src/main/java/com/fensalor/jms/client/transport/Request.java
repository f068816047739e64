package com.fensalor.jms.client.transport;

import java.io.Serializable;
import java.util.Map;

/**
 * A transport request addressed to a virtual destination type, and it must be Serializable to
 * cross the transport.
 */
public interface Request extends Serializable
{

	/**
	 * Request target type defined. Type definition in here is only used for virtual destination request
	 * to JMS server engine.
	 */
	public static final String REQUEST_TYPE_SERVER = "Server";
	/**
	 * These type strings are compared against the value returned by getRequestType, so changing
	 * any value breaks the matching on both sides.
	 */
	public static final String REQUEST_TYPE_QUEUE = "Queue";
	public static final String REQUEST_TYPE_TOPIC = "Topic";
	public static final String REQUEST_TYPE_SUBSCRIBER = "Subscriber";
	public static final String REQUEST_TYPE_FORWARD_QUEUE = "forwardQueue";
	public static final String REQUEST_TYPE_CONNECTOR = "Connector";
	public static final String REQUEST_TYPE_CONNECTION_FACTORY = "ConnectionFactory";
	public static final String REQUEST_TYPE_RESOURCE_STATE = "ResourceState";
	public static final String REQUEST_TYPE_MQ_SERVICE = "MqService";
	/**
	 * New request line format
	 */
	public static final String REQUEST_TYPE_NEWLINE = "newline";
	/**
	 * New request line format for administration
	 */
	public static final String REQUEST_TYPE_NEWLINE_ADMIN = REQUEST_TYPE_NEWLINE + "." + "Admin";
	
	/**
	 * Request for transporting a file
	 */
	public static final String REQUEST_TYPE_FILE_TRANSPORT = "FileTransport";
	
	/**
	 * Request for transporting json content
	 */
	public static final String JSON_REQUEST_TYPE_FILE_TRANSPORT = "json_FileTransport";
	

    /**
     * Returns <code>true</code> if this request requires a response to be sent back to the client.
     */
    boolean isReplyRequired();

    /**
     * Gets the virtual destination type of this request.
     * @return One of the <code>REQUEST_TYPE_XXX</code> constants.
     */
    String getRequestType();

    /**
     * Gets the request method name.
     */
    String getRequestName();

    /**
     * Gets the load request message properties.
     */
    Map<String, Object> getLoadRequestMessageProperties();

    /**
     * Adds a load request message properties.
     */
    void addLoadRequestMessageProperty(String key, Object value);

    /**
     * Remove a load request message properties.
     */
    void removeLoadRequestMessageProperty(String key);
    
}
