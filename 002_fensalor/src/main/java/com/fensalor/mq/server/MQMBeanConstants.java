/*
 * String constants for JMX: domain names, j2eeType values, MBean operation names, and ObjectName
 * query patterns built from them. Each QUERY_A_ pattern ends in "name=" so callers append a name.
 * Each QUERY_ALL_ pattern stops after the type and matches every MBean of that type in its domain.
 */
package com.fensalor.mq.server;

public interface MQMBeanConstants{

    // MBean domain name constants

    public static final String DOMAIN_J2EE = "j2ee";

    /**
     * Domain of the broker-wide services named by QUERY_SERVER, QUERY_REGISTRY and
     * QUERY_MQSTORE_MANAGER.
     */
    public static final String DOMAIN_FENSALOR = "fensalor";
    
    /**
     * Routing connectors, server routing connectors and bridges each use their own domain instead
     * of j2ee, so their query patterns start with these names.
     */
    public static final String DOMAIN_ROUTING_CONNECTOR = "Route";
    
    public static final String DOMAIN_CONNECTION = "Connection";
    
    public static final String DOMAIN_SERVER_ROUTING_CONNECTOR = "ServerRoute";
        
    public static final String DOMAIN_LINKACTIVATOR = "LinkActivator";
    
    public static final String DOMAIN_LINKACCEPTOR = "LinkAcceptor";
    
    public static final String DOMAIN_AMQ_BRIDGE = "AMQBridge";

    // MBean type constants

    public static final String MQ_RESOURCE = "MQResource";

    /**
     * These type values fill the j2eeType key of the query patterns; for example, MQ_QUEUE appears
     * in QUERY_A_QUEUE and QUERY_ALL_QUEUE.
     */
    public static final String MQ_QUEUE = "Queue";

    public static final String MQ_TOPIC = "Topic";

    public static final String MQ_TEMPLATE_QUEUE = "TemplateQueue";

    public static final String MQ_DYNAMIC_QUEUE = "DynamicQueue";

    public static final String MQ_TEMPLATE_TOPIC = "TemplateTopic";

    public static final String MQ_DYNAMIC_TOPIC = "DynamicTopic";

    public static final String MQ_FORWARD_QUEUE = "ForwardQueue";

    public static final String MQ_CONNECTION = "JMSConnection";

    public static final String MQ_SESSION = "JMSSession";
    
    public static final String MQ_ROUTING_CONNECTOR = "RoutingConnector";
    
    public static final String MQ_SERVER_ROUTING_CONNECTOR = "ServerRoutingConnector";

    public static final String MQ_REGISTRY = "AMQRegistry";

    public static final String MQ_SERVER = "AMQServer";

    public static final String MQ_DURABLESUBSCRIPTION = "JMSDurableSubscription";
    
    public static final String MQ_AMQ_BRIDGE_SERVICE = "BridgeService";

    // MBean Methods

    public static final String MBEAN_ACTION_RESTART = "restart";

    public static final String MBEAN_ACTION_START = "start";

    public static final String MBEAN_ACTION_STOP = "stop";

    public static final String MBEAN_ACTION_REMOVE = "remove";

    // MBean queries

    static final String QUERY_A_ROUTING_CONNECTOR = DOMAIN_ROUTING_CONNECTOR + ":*," + "j2eeType=" + MQ_ROUTING_CONNECTOR + ",name=";
    
    /**
     * Traced: this gives "ServerRoute:*,j2eeType=ServerRoutingConnector,name=", ready for a
     * connector name to be appended.
     */
    static final String QUERY_A_SERVER_ROUTING_CONNECTOR = DOMAIN_SERVER_ROUTING_CONNECTOR + ":*,"+ "j2eeType=" + MQ_SERVER_ROUTING_CONNECTOR +",name=";
    
    /**
     * Example: QUERY_A_QUEUE is "j2ee:*,j2eeType=Queue,name=". Appending "orders" gives a pattern
     * whose "*" lets a matching ObjectName carry other keys besides j2eeType and name. Although
     * written without public, interface fields are implicitly public static final.
     */
    static final String QUERY_A_QUEUE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_QUEUE + ",name=";

    /**
     * The MODEL queries select the template types; this one uses MQ_TEMPLATE_QUEUE, giving
     * "j2ee:*,j2eeType=TemplateQueue,name=".
     */
    static final String QUERY_A_MODEL_QUEUE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_TEMPLATE_QUEUE + ",name=";

    static final String QUERY_A_DYNAMIC_QUEUE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_DYNAMIC_QUEUE + ",name=";

    static final String QUERY_A_MODEL_TOPIC = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_TEMPLATE_TOPIC + ",name=";

    static final String QUERY_A_DYNAMIC_TOPIC = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_DYNAMIC_TOPIC + ",name=";

    static final String QUERY_A_TOPIC = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_TOPIC + ",name=";

    /**
     * Builds the same string as QUERY_A_RESOURCE, so both match the same MBeans.
     */
    static final String QUERY_A_CONNECTION_FACTORY = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_RESOURCE + ",name=";

    static final String QUERY_A_RESOURCE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_RESOURCE + ",name=";
    
    static final String QUERY_A_AMQ_BRIDGE = DOMAIN_AMQ_BRIDGE + ":*," + "j2eeType=" + MQ_AMQ_BRIDGE_SERVICE + ",name=";

    /**
     * Yields "j2ee:*,j2eeType=JMSConnection". With no name key, every connection MBean in the j2ee
     * domain matches.
     */
    static final String QUERY_ALL_CONNECTION = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_CONNECTION;

    static final String QUERY_ALL_CONN_FACTORY = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_RESOURCE;

    static final String QUERY_ALL_QUEUE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_QUEUE;

    static final String QUERY_ALL_TOPIC = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_TOPIC;

    static final String QUERY_ALL_MODEL_QUEUE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_TEMPLATE_QUEUE;

    static final String QUERY_ALL_MODEL_TOPIC = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_TEMPLATE_TOPIC;

    static final String QUERY_ALL_DYNAMIC_QUEUE = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_DYNAMIC_QUEUE;

    static final String QUERY_ALL_DYNAMIC_TOPIC = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_DYNAMIC_TOPIC;

    static final String QUERY_ALL_DURABLE_SUBSCRIBER = DOMAIN_J2EE + ":*," + "j2eeType=" + MQ_DURABLESUBSCRIPTION;
    
    static final String QUERY_ALL_ROUTING_CONNECTOR = DOMAIN_ROUTING_CONNECTOR + ":*," + "j2eeType=" + MQ_ROUTING_CONNECTOR;
    
    static final String QUERY_ALL_SERVER_ROUTING_CONNECTOR = DOMAIN_SERVER_ROUTING_CONNECTOR + ":*," + "j2eeType=" + MQ_SERVER_ROUTING_CONNECTOR; 
    
    static final String QUERY_ALL_AMQ_BRIDGE = DOMAIN_AMQ_BRIDGE + ":*," + "j2eeType=" + MQ_AMQ_BRIDGE_SERVICE;

    /**
     * Unlike the patterns above, this has no wildcard. It is the complete name
     * "fensalor:j2eeType=Service,name=AMQServer", which can match only one MBean.
     */
    static final String QUERY_SERVER = DOMAIN_FENSALOR + ":j2eeType=Service,name=" + MQ_SERVER;

    static final String QUERY_REGISTRY = DOMAIN_FENSALOR + ":j2eeType=Service,name=" + MQ_REGISTRY;

    /**
     * The MQStoreManager name is written out literally here rather than taken from a constant.
     */
    static final String QUERY_MQSTORE_MANAGER = DOMAIN_FENSALOR + ":j2eeType=Service,name=MQStoreManager";
}
