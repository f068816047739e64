/*
 * Shared base for JMS message consumers: it holds the consumer's identity and destination
 * settings, builds an acknowledgement policy, and talks to the server through the session's
 * requestor. The constructor reads the ack options from the destination. The receive calls
 * normalize the timeout and hand off to the subclass's receiveMessage. Incoming wire messages are
 * prepared by handWireMessage, passed to a listener by consumeMessage, and then acknowledged
 * through the AckPolicy. Every control request carries the session ID and consumer ID. Of the
 * methods that use the session, only onException checks for the null that cleanup leaves behind.
 */
package com.fensalor.jms.client;

import com.fensalor.jms.client.policy.AckPolicy;
import com.fensalor.jms.client.transport.MessageEncodingFactory;
import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.jms.message.MessageImpl;
import com.fensalor.jms.transport.CloseConsumer;
import com.fensalor.jms.transport.ReceiveMessage;
import com.fensalor.jms.transport.StartConsumer;
import com.fensalor.jms.transport.StopConsumer;
import com.fensalor.jms.util.JMSExceptionConverter;
import com.fensalor.jms.util.JmsMessageCoder;
import com.fensalor.mq.message.MessageCoding;
import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.transport.Requestor;
import com.fensalor.util.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/** 消息消费者基类的实现 */
public abstract class BaseMessageConsumerImpl implements BaseMessageConsumer
{
    protected static final Logger log = Logger.getLogger("JMS.Message.Consumer");

    /**
     * Set by the constructor and cleared by cleanup, so code that reads it after cleanup sees
     * null.
     */
    protected SessionImpl session;

    /** 消费者ID */
    protected final int consumerId;

    /** 向服务提出请求的接口 */
    protected Requestor requestor;

    /** 消息目标, 创建之后不能改变 */
    protected final DestinationImpl destination;

    /** 消息选择器 */
    protected final String messageSelector;

    /** 是否不接收发布自本客户端产生的消息的标志 */
    protected final boolean noLocal;

    /** 用于异步接收消息的消息监听器 */
    protected volatile MessageListener asyncMessageListener;

    /** 是否已关闭 */
    protected AtomicBoolean closed = new AtomicBoolean(false);

    /** 线程池 */
    protected final ThreadPool threadPool;

    /** 消息编解码器 */
    protected final MessageCoding coder = MessageEncodingFactory.getInstance().getMessageEncoding();

    /** 消息确认策略 */
    protected final AckPolicy ackPolicy;

    /** Connection是否已经Started */
    protected final AtomicBoolean connStarted = new AtomicBoolean(false);
    /**
     * 构造函数
     * 
     * @param session 相关的Session
     * @param consumerId 消费者ID
     * @param destination 消息的目标信息
     * @param messageSelector 消息选择器
     * @param noLocal 是否不接收同一连接中发送的消息
     */
    BaseMessageConsumerImpl(SessionImpl session, int consumerId, Destination destination, String messageSelector, boolean noLocal)
            throws JMSException
    {
        this.session = session;
        this.requestor = session.getRequestor();
        this.consumerId = consumerId;
        // The cast requires the destination to be a DestinationImpl; any other Destination
        // implementation fails here with ClassCastException.
        this.destination = (DestinationImpl)destination;
        this.messageSelector = messageSelector;
        this.noLocal = noLocal;
        // Taken from the connection factory and also handed to the AckPolicy below.
        this.threadPool = session.getConnection().getConnectionFactory().getThreadPool();
        
        //从目标的选项中获取确认策略
        boolean preack = this.destination.getOptionBooleanValue("Policy.Ack.Pre", false);
        boolean asyncAck = this.destination.getOptionBooleanValue("Policy.Ack.Async", false);
        int batchingAck = this.destination.getOptionIntValue("Policy.Ack.Batching", 0);
        // Missing options fall back to pre-ack off, async ack off and a batching size of 0; the
        // session's acknowledge mode is passed to the policy as well.
        ackPolicy = new AckPolicy(preack, asyncAck, batchingAck, session.getAcknowledgeMode(), threadPool);
    }

    /** {@inheritDoc} */
    public int getConsumerId()
    {
        return consumerId;
    }

    /** {@inheritDoc} */
    public Destination getDestination() throws JMSException
    {
        // Every getter except getConsumerId goes through checkState, so each throws
        // IllegalStateException once closed is set.
        checkState();
        return this.destination;
    }

    /** {@inheritDoc} */
    public String getMessageSelector() throws JMSException
    {
        checkState();
        return messageSelector;
    }

    /** {@inheritDoc} */
    public boolean getNoLocal() throws JMSException
    {
        checkState();
        return noLocal;
    }

    /** {@inheritDoc} */
    public MessageListener getMessageListener() throws JMSException
    {
        checkState();
        return asyncMessageListener;
    }

    /** {@inheritDoc} */
    public Message receive() throws JMSException
    {
        // -1 is also what receive(long) maps 0 to, so receive() and receive(0) reach
        // receiveMessage identically.
        return receive(-1L);
    }

    /** {@inheritDoc} */
    public Message receive(long timeout) throws JMSException
    {
        // In JMS a timeout of 0 means wait without limit, but receiveMessage uses 0 for
        // receiveNoWait, so 0 is rewritten to -1; e.g. receive(0) calls receiveMessage(-1) while
        // receive(500) passes 500 unchanged.
        timeout = (timeout == 0) ? -1 : timeout;
        return receiveMessage(timeout);
    }

    /** {@inheritDoc} */
    public Message receiveNoWait() throws JMSException
    {
        return receiveMessage(0L);
    }

    /** 接收消息 */
    protected abstract Message receiveMessage(long timeout) throws JMSException;

    /** 处理消息 */
    protected void consumeMessage(MessageListener messageListener, WireMessage wireMessage)
            throws MessageQueueException, JMSException
    {
        MessageImpl message = (MessageImpl)wireMessage.getWrappedMessage();
        // The message is marked ackable before the listener sees it, and the handle is read before
        // onMessage runs so acknowledgement uses the handle the message arrived with.
        this.ackPolicy.clientSetAckable(wireMessage, session);
        MessageHandle handler = wireMessage.getMessageHandle();
        // The listener runs while holding the session's monitor, serializing it with any other
        // code that locks the session.
        synchronized (session) {
            messageListener.onMessage(message);
        }
        // Acknowledgement happens only after onMessage returns normally; if the listener throws,
        // clientAck is skipped and the exception propagates to the caller.
        ackPolicy.clientAck(handler, wireMessage, session);
    }

    /** 直接中止，不作任何资源的释放*/
    public void abort()
    {
        // Delegates to cleanup without sending CloseConsumer or setting the closed flag.
        cleanup();
    }

    /** 分离消费者 */
    protected void cleanup()
    {
        // After this the send*Request methods have no requestor or session to use, so they must
        // not be called once cleanup has run.
        session = null;
        requestor = null;
    }

    /** 检测消費者状態 */
    void checkState() throws JMSException
    {
        // Only the closed flag is checked; a consumer detached by cleanup but not marked closed
        // still passes.
        if (closed.get()) {
            throw new javax.jms.IllegalStateException("Consumer closed.");
        }
    }

    /** 向服务器发送停止消费者请求 */
    protected void sendStopConsumerRequest() throws Exception
    {
        requestor.request(new StopConsumer(session.getSessionId(), consumerId));
    }

    /** 向服务器发送开始消费者请求 */
    protected void sendStartConsumerRequest() throws Exception
    {
        requestor.request(new StartConsumer(session.getSessionId(), consumerId));
    }

    /** 向服务器发送关闭消息消费者请求 */
    protected void sendCloseConsumerRequest() throws Exception
    {
        requestor.request(new CloseConsumer(session.getSessionId(), consumerId));
    }

    /** 向服务器发送接收消息请求 */
    protected ReceiveMessage sendReceiveMessageRequest(long timeout, boolean noWait) throws Exception
    {
        // The request carries the session's current transaction id and checksum algorithm along
        // with the timeout and noWait flag; the server's reply is returned as received.
        ReceiveMessage reply = requestor.request(new ReceiveMessage(session.getSessionId(), consumerId, timeout,
                session.getXid(), noWait, session.getCheckSumAlg()));
        return reply;
    }

    /** 当出现异常时，通知Session的ExceptionListener */
    protected void onException(Throwable e)
    {
        // The field is read once into a local so a concurrent cleanup cannot null it between the
        // check and the call.
        SessionImpl s = this.session;
        if (s != null)
            s.onException(JMSExceptionConverter.convert(e));
    }

    /** 设置消息句柄并解码消息 */
    protected WireMessage handWireMessage(MessageHandle handle, WireMessage wireMessage) throws Exception
    {
        // A null wire message (nothing received) is passed through unchanged; otherwise the handle
        // is attached before decoding and the decoded message is made read-only.
        if (wireMessage != null) {
            wireMessage.setMessageHandle(handle);
            JmsMessageCoder.decode(wireMessage, coder).setReadOnly(true);
        }
        return wireMessage;
    }
}
