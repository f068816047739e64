package com.fensalor.mq.message;

/**
 * JMSX扩展属性
 * 
 *
 */
public interface JmsExtentedProperties extends MessageSystemProperties
{
	/**
	 * JMS属性前缀
	 */
	public static final String PREFIX_JMS_HEADER = "JMS";
	/**
	 * java.lang.String JMSType
	 */
	public static final String JMS_TYPE = "JMSType";
	/**
	 * javax.jms.Destination JMSDestination 由所发送的 send 或 publish 方法填写
	 */
	public static final String JMS_DESTINATION = "JMSDestination";
	/**
	 * int JMSDeliveryMode JMSPersistentDelivery 
	 */
	public static final String JMS_DELIVERY_MODE = "JMSDeliveryMode";
	/**
	 * long JMSExpiration 
	 */
	public static final String JMS_EXPIRATION = "JMSExpiration";
	/**
	 * int JMSPriority 
	 */
	public static final String JMS_PRIORITY = "JMSPriority";
	/**
	 * long JMSTimestamp 
	 */
	public static final String JMS_TIMESTAMP = "JMSTimestamp";
	/**
	 * boolean JMSRedelivered
	 */
	public static final String JMS_REDELIVERED = "JMSRedelivered";

	/**
	 * JMS扩展属性前缀
	 */
	public static final String PREFIX_JMS_EXTEND = "JMSX";
	/**
	 * JMSXUserID 执行消息的客户机标识
	 */
	public static final String JMSX_USER_ID = "JMSXUserID";
	/**
	 * JMSXAppID 执行消息的应用程序标识
	 */
	public static final String JMSX_APP_ID = "JMSXAppID";
	/**
	 * JMSXDeliveryCount 传递此消息的尝试次数
	 */
	public static final String JMSX_DELIVERY_COUNT = "JMSXDeliveryCount";
	/**
	 * JMSXGroupID 标识此消息隶属的消息组
	 */
	public static final String JMSX_GROUP_ID = "JMSXGroupID";
	/**
	 * JMSXGroupSeq 标识消息组中的此消息序列号
	 */
	public static final String JMSX_GROUP_SEQ = "JMSXGroupSeq";
	/**
	 * JMSXProducerTXID 指示哪个事务用发送此消息
	 */
	public static final String JMSX_PRODUCER_TX_ID = "JMSXProducerTXID";
	/**
	 * JMSXConsumerTXID 指示哪个事务用于接收此消息
	 */
	public static final String JMSX_CONSUMER_TX_ID = "JMSXConsumerTXID";
	/**
	 * JMSXRcvTimestamp 此消息时间戳格式，而不是发送方指派的时间戳 
	 */
	public static final String JMSX_RECIEVE_TIMESTAMP = "JMSXRcvTimestamp";
	/**
	 * JMSXState 指示是否跳过消息
	 */ 
	public static final String JMSX_STATE = "JMSXState";
}
