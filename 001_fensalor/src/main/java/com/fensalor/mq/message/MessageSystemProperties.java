package com.fensalor.mq.message;

/**
 * 消息内置系统属性键值常量定义
 * 
 *
 */
public interface MessageSystemProperties
{
		/**
	 * The value {@value}. JMS消息在产生时由MQ系统分配给消息的唯一的ID
	 */
	public static final String JMS_MESSAGEID = "JMSMessageID";
	
	/**
	 * The value {@value}. JMS消息关联ID
	 */
	public static final String JMS_CORRELATIONID = "JMSCorrelationID";
	
	/**
	 * The value {@value}. 用户通常是指定目标为临时目标，该目标只能被创建这个目标的连接消费。
	 */
	public static final String JMS_REPLYTO = "JMSReplyTo";
	
	/**
	 * The value {@value}.创建消息的用户JMS连接ID
	 */
	public static final String SYS_CONNECTION_ID = "ConnectionId";

	
	/**
	 * The value {@value}.事务内发送消息因此隐性控制造成的重复发送次数
	 */
	public static final String SYS_DELIVERY_COUNT = "DeliveryCount";

	
	/**
	 * The value {@value}.存放消息创建时的用户名,用于消息初始用户信息的校验
	 */
	public static final String SYS_CREATED_USER = "CreatedUserId";
	
	/**
	 * The value {@value}.存放消息创建时的用应用标识,多信品台环境时有效
	 */
	public static final String SYS_CREATED_APP = "CreatedApp";
	
	/**
	 * The value {@value}.JMS Message Group ID
	 */
	public static final String SYS_GROUP_ID = "JMSXGroupID";
	
	/**
	 * The value {@value}.JMS Message Group sequence
	 */
	public static final String SYS_GROUP_SEQUENCE = "JMSXGroupSeq";
	
	/**
	 * The value {@value}.消息死亡的原因描述文档
	 */
	public static final String SYS_DEATH_CAUSE = "DeathCause";
	
	/**
	 * The value {@value}.消息死亡的类型
	 */
	public static final String SYS_DEATH_TYPE = "DeathType";
	
	/**
	 * The value {@value}.如果消息被设置过期时间，存放定义消息死信的原始时间
	 */
	public static final String SYS_ORIGINAL_EXPIRED_TIME = "OriginalExpiredTime";
	
	/**
	 * The value {@value}.存放死信来源队列
	 */
	public static final String SYS_DEAD_LETTER_SOURCE = "DLSrc";
	
	/**
	 * The value {@value}.存放死信来源路由器
	 */
	public static final String SYS_DEAD_LETTER_SOURCE_ROUTER = "DLSrcRouter";
	


	/**
	 * The value {@value}.
	 * MQ提供者内置属性前缀
	 */
	public static final String PREFIX_MQ_PROVIDER = "MQ_FENSALOR_";
	
	/** The value {@value}.
	 * 存放消息路由路径信息的消息属性，该属性的消息在MQ系统路由（包括MQROUTER或CONNECTOR）周转过程中
	 * 会由系统自动追加路由信息，只要是该消息路由过的路由器，都会有相关信息（记录路由ID和时间戳）被记录
	 */
	public static final String MQ_FENSALOR_ROUTING_TRACK = "MQ_FENSALOR_RoutingTrack";
	
	/** The value {@value}.
	 * 指定该消息在路由的过程中，开启消息路由的追踪，以便进行终端问题排查，可以查看到该消息发送过程中的路由路径
	 * 需要配合属性：MQ_FENSALOR_RoutingTrack
	 */
	public static final String MQ_FENSALOR_DEBUG_ROUTING = "MQ_FENSALOR_DebugRouting";
	
	/**
	 * The value {@value}.
	 * 存放消息发送使用的压缩算法名称
	 */    
	public static final String MQ_FENSALOR_COMPRESS_ALGORITHM = "MQ_FENSALOR_Compress_Algorithm";
	
	/**
	 * The value {@value}.
	 * 存放消息发送使用的加密算法
	 */
	public static final String MQ_FENSALOR_CIPHER_PROTOCOLS = "MQ_FENSALOR_Cipher_Protocols";
	
	/**
	 * The value {@value}.
	 * 存放编码规则
	 */
	public static final String MQ_FENSALOR_ENCODING_CODE = "MQ_FENSALOR_Encoding_Code";
	
	/**
	 * The value {@value}.
	 * 存放消息的编码
	 */
	public static final String MQ_FENSALOR_ENCODING = "MQ_FENSALOR_Encoding";
	
	/**
	 * The value {@value}.
	 * 存放消息的格式
	 */
	public static final String MQ_FENSALOR_FORMAT = "MQ_FENSALOR_Format";
	
	
	/**
	 * The value {@value}.
	 * 存放消息的字符集
	 */
	public static final String MQ_FENSALOR_CHARSET = "MQ_FENSALOR_Charset";
	
	/**
	 * 以字符为单位的消息大小,用于描述编码前的消息长度
	 */
	public static final String MQ_FENSALOR_CODED_SIZE = "MQ_FENSALOR_Coded_Size";
	
	
	//下面内容为Send 消息时,用户对消息进行报告请求所应用的属性描述内容
	
	/**
	 * The value {@value}.
	 * 前缀描述
	 */
	public static final String MQ_FENSALOR_REPORT_PREFIX = "MQ_FENSALOR_RP_";
	
	/**
	 * The value {@value}.
	 * 在消息出现异常时,生成异常反馈报告，以便进行后续操作
	 */
	public static final String MQ_FENSALOR_REPORT_EXCEPTION = "MQ_FENSALOR_RP_EXC";
	
	
	/**
	 * The value {@value}.
	 * 在消息出现过期时,生成过期反馈报告，以便进行后续操作
	 */
	public static final String MQ_FENSALOR_REPORT_EXPIRATION = "MQ_FENSALOR_RP_EXP";
	
	/**
	 * The value {@value}.
	 * 在消息成功路由到目的队列，回馈发送方，确认消息已经到达
	 */
	public static final String MQ_FENSALOR_REPORT_CONFIRM_ON_ARRIVE = "MQ_FENSALOR_RP_COA";
	
	
	/**
	 * The value {@value}.
	 * 在接收到消息消费方已经成功消费到消息后，回馈发送方，确认消息被接收
	 */
	public static final String MQ_FENSALOR_REPORT_CONFIRM_ON_DELIVERY = "MQ_FENSALOR_RP_COD";
	
	/**
	 * Report request flags are distinct powers of two, so several can be combined with bitwise OR
	 * and tested with AND. For example, RP_EXC_FULL | RP_COA = 4 | 64 = 68, and RP_CLEAR (0) means
	 * no report is requested.
	 */
	public static final int RP_CLEAR = 0;
	/**
	 * Each report kind has three flags: the base flag, a HEAD variant and a FULL variant. Only the
	 * FULL variants carry the message body in the report.
	 */
	public static final int RP_EXC = 1; //对异常进行反馈，包括所有异常反馈，即做异常反馈请求，异常反馈时不带消息主体
    public static final int RP_EXC_HEAD = 2; //对异常进行反馈，包括普通异常反馈，即做异常反馈请求，异常反馈时不带消息主体
    public static final int RP_EXC_FULL = 4; //对异常进行反馈，包括满异常反馈，即做异常反馈请求，异常反馈时带消息主体
	public static final int RP_EXP = 8; //对过期进行反馈，包括所有过期反馈，即做过期反馈请求，过期反馈时不带消息主体
    public static final int RP_EXP_HEAD = 16; //对过期进行反馈，包括普通过期反馈，即做过期反馈请求，过期反馈时不带消息主体
    public static final int RP_EXP_FULL = 32; //对过期进行反馈，包括满过期反馈，即做过期反馈请求，过期反馈时带消息主体
	/**
	 * The arrival flags (64, 128, 256) and the consumption flags (512, 1024, 2048) continue the
	 * doubling sequence, so no two flags overlap.
	 */
	public static final int RP_COA = 64; //对消息到达做反馈，包括所有消息到达反馈，即做到达反馈请求，到达反馈时不带消息主体
    public static final int RP_COA_HEAD = 128; //对消息到达做反馈，包括普通消息到达反馈，即做到达反馈请求，到达反馈时不带消息主体
    public static final int RP_COA_FULL = 256; //对消息到达做反馈，包括满消息到达反馈，即做到达反馈请求，到达反馈时带消息主体
    public static final int RP_COD = 512; //对消息达到消息消费做反馈，包括所有消息消费反馈，即做到达反馈请求，消息消费反馈时不带消息主体
    public static final int RP_COD_HEAD = 1024; //对消息消费做反馈，包括普通消息消费反馈，即做到达反馈请求，消息消费反馈时不带消息主体
    public static final int RP_COD_FULL = 2048; //对消息消费做反馈，包括满消息消费反馈，即做到达反馈请求，消息消费反馈时带消息主体
	

	
	//下面内容为MQ 系统在处理消息报告请求，生成MQReport消息时所应用的属性描述内容
	//所有为反馈报告MQREPORT消息配备的属性由Provider 添加，不给客户生成
	/**
	 * The value {@value}.
	 * 前缀描述
	 */
	public static final String MQ_FENSALOR_FEEDBACK_PREFIX = "MQ_FENSALOR_FB_";
	
	/**
	 * The value {@value}.
	 * 用于处理反馈报告时，示明反馈的类型代码，具体定义请参见FeedbackType,其具体内容如下
	 * 	1=满Exception反馈 2=轻Exception反馈; 3=异常反馈 ; 
	 *  4=满过期反馈    5=轻过期反馈     ;	 6=过期反馈
	 * 	7=满消息到达反馈 8=轻消息到达反馈 ; 9=消息到达反馈 
	 *  10=满消费反馈     11=轻消费反馈     ; 12=消费反馈
	 */
	public static final String MQ_FENSALOR_FEEDBACK_CODE = "MQ_FENSALOR_FB_Code";
	
	/**
	 * The value {@value}.
	 * 产生该消息反馈的说明（一般处理反馈时，通过解码FeedbackType通过该属性得到解释）
	 */
	public static final String MQ_FENSALOR_FEEDBACK_REMARK = "MQ_FENSALOR_FB_REMARK";
	
	/**
	 * The value {@value}.
	 * 发起消息反馈的路由器标识
	 */
	public static final String MQ_FENSALOR_FEEDBACK_ROUTER = "MQ_FENSALOR_FB_Router";  
	
	/**
	 * The value {@value}.
	 * 产生反馈消息的目标队列
	 */
	public static final String MQ_FENSALOR_FEEDBACK_QUEUE = "MQ_FENSALOR_FB_Queue";
	
	  
	/**
	 * The value {@value}.
	 * 消息反馈到的目标消息ID
	 */
	public static final String MQ_FENSALOR_FEEDBACK_MSG_ID = "MQ_FENSALOR_FB_ID";
	
	
	/**
	 * The value {@value}.
	 * 用于标识MQEVETN的类型
	 * = 1 队列事件    = 2客户事件
	 */
	public static final String MQ_FENSALOR_EVENT_TYPE = "MQ_FENSALOR_Event_Type";
	/**
	 * These are the allowed values of MQ_FENSALOR_EVENT_TYPE.
	 */
	public static final int EVENT_TYPE_QUEUE = 1;
	public static final int EVENT_TYPE_CLIENT = 2;
	
	/**
	 * The value {@value}.
	 * 用于示明EVENT的子类型代码：
	 * 1 达到最大消息量
	 * 2 回到预警消息量之下
	 * 3 达到最大消息容量
	 * 4 回到容量预警值
	 * 5 连接建立
	 * 6 连接中断
	 * 7 会话建立
	 * 8 会话中断
	 */
	public static final String MQ_FENSALOR_EVENT_SUB_CODE = "MQ_FENSALOR_Event_SubCode";
	/**
	 * These are companion property keys for queue events. They hold the queue's current depth and
	 * current volume at the time of the event.
	 */
	public static final String MQ_FENSALOR_EVENT_CURRENT_DEPTH = "MQ_FENSALOR_Event_CurDep";
	public static final String MQ_FENSALOR_EVENT_CURRENT_VOLUME = "MQ_FENSALOR_Event_CurVol";
	/**
	 * Codes 1 and 2 describe crossing the depth limits, and 3 and 4 the volume limits. HIGHT marks
	 * reaching the limit and LOW marks dropping back below the warning level.
	 */
	public static final int EVENT_QUEUE_DEPTH_HIGHT_CODE = 1;
	public static final int EVENT_QUEUE_DEPTH_LOW_CODE = 2;
	public static final int EVENT_QUEUE_VOLUME_HIGHT_CODE = 3;
	public static final int EVENT_QUEUE_VOLUME_LOW_CODE = 4;
	/**
	 * This code has the same numeric value as EVENT_CLIENT_CONNET. The sub code only has a meaning
	 * when read together with MQ_FENSALOR_EVENT_TYPE.
	 */
	public static final int EVENT_QUEUE_TIME_UP = 5;
	/**
	 * Client event sub codes run from 5 to 8, for connection and session creation and closing.
	 * They apply when the event type is EVENT_TYPE_CLIENT.
	 */
	public static final int EVENT_CLIENT_CONNET = 5;
	public static final int EVENT_CLIENT_DISCONNET = 6;
	public static final int EVENT_CLIENT_SESSION_CREATE = 7;
	public static final int EVENT_CLIENT_SESSION_CLOSE = 8;
	
	/**
	 * The value {@value}.
	 * 会话ID信息，和会话有关的事件通知给出
	 */
	public static final String SYS_SESSION_ID = "SessionId";
	
	/**
	 * The value {@value}.
	 * 当前client的活动连接记录
	 */
	public static final String SYS_CONNECTION_SNAPSHOT = "ConnectionSnapshot";
	
	/**
	 * The value {@value}.
	 * 事件源队列
	 */
	public static final String MQ_FENSALOR_EVENT_SRC_QUEUE = "MQ_FENSALOR_Event_Src_Queue";
	
	/**
	 * The value {@value}.
	 * 事件源路由器
	 */
	public static final String MQ_FENSALOR_EVENT_SRC_ROUTER = "MQ_FENSALOR_Event_Src_Router";
}
