/*
 * Base for MQ channels: it keeps atomic byte and message counters, a connection limit, the live
 * connections keyed by Uuid, and a protocol header built from the prefix and the name.
 * startService registers the channel as the Muxer protocol handler for that header. stopService
 * unregisters it and then closes every connection, logging each failure and continuing. The header
 * is the key the Muxer uses, so setName refuses changes while the channel runs (state 1).
 * Connections come in through addConnection and leave through closeConnection or removeConnection.
 */
package com.fensalor.mq.channel;

import com.fensalor.jms.channel.ChannelState;
import com.fensalor.mq.manager.MQManagedObject;
import com.fensalor.mq.transport.AbstractConnection;
import com.fensalor.net.MuxProtocolHandler;
import com.fensalor.net.Muxer;
import com.fensalor.util.Uuid;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 抽象的通道类，实现了最基本的功能
 * 例如： 统计，连接管理等等
 */
public abstract class AbstractChannel extends MQManagedObject  implements MuxProtocolHandler,
	Channel {

	/**
	 * 自身管理的类型. 此类型就是 MQ 的类型, MQ 类型
	 */
	private final String type;

	/**
	 * 通道的协议头
	 */
	protected String protocolHeader;

	/**
	 * 连接限制数量
	 */
	private final AtomicInteger connLimit = new AtomicInteger(Integer.MAX_VALUE);

	/**
	 * 统计，进入的字节数
	 */
	private final AtomicLong inByte = new AtomicLong(0);

	/**
	 * 统计，发出的字节数
	 */
	private final AtomicLong outByte = new AtomicLong(0);

	/**
	 * 统计，进入的消息的数量
	 */
	private final AtomicLong inMessage = new AtomicLong(0);

	/**
	 * 统计，发出消息的数量
	 */
	private final AtomicLong outMessage = new AtomicLong(0);

	/**
	 * 通道监控
	 */
	private  volatile boolean monitor = false;
	
	/**
	 * 管理此通道适配器的所有连接.
	 */
	protected final Map<Uuid, AbstractConnection<?,? extends Channel>> connections;
	
	/**
	 * 协议头前缀
	 */
	protected final String protocolPrefix;
	
	/**
	 * protocolPrefix is assigned before setName runs because setName reads it to build
	 * protocolHeader.
	 */
	protected AbstractChannel(String type, String name, String protocolPrefix) {
		super(type, name);
		this.type = type;
		this.protocolPrefix = protocolPrefix;
		this.setName(name);
		// ConcurrentHashMap rejects null keys, so addConnection with a connection whose id is null
		// throws.
		connections = new ConcurrentHashMap<Uuid,AbstractConnection<?,? extends Channel>>();	
	}

	/**
	 * 启动通道
	 */
	@Override
	protected void startService() throws Exception {
	    registerProtocolHandle();	
	}

	/**
	 * 停止通道
	 */
	@Override
	protected void stopService() throws Exception {
	    unregisterProtocolHandle();
	    //关闭所有的连接
	    for(AbstractConnection<?,? extends Channel> connection : this.connections.values()){
	    	// Each close has its own try block, so one failing connection does not stop the rest
	    	// from closing.
	    	try{
	    		connection.close();
	    	}catch(Exception e){
	    		log.warning("Error occured when closing connection.", e);
	    	}
	    }
	}

	/**
	 * 根据名字设置通道的协议头，运行状态（state == 1）下不允许修改
	 */
	public void setName(String name) {
		// Renaming while running would leave the Muxer registered under the old header, and
		// unregisterProtocolHandle would then miss it.
		if (state == 1){throw new RuntimeException("The channel running");}
		// Example: prefix "amq:" and name "q1" give header "amq:q1"; if either the prefix or the
		// name is null, the header ends in "default".
		if (protocolPrefix != null && name != null){
			protocolHeader = protocolPrefix + name;
		} else {
			protocolHeader = protocolPrefix + "default";
		}
		super.setName(name);
	}

	/**
	 * 获取MQ类型，此类型确定通道的类型
	 */
	public String getMQType() {
		return type;
	}

	/**
	 * 关闭连接
	 */
	public boolean closeConnection(Uuid uuid) throws Exception {
		// The entry is removed before close, so it is gone even if close throws; an unknown uuid
		// returns false.
		AbstractConnection<?,? extends Channel> connection  = connections.remove(uuid);
		if (connection != null){
		    connection.close();
			return true;
		}
		return false;
	}

	/**
	 * 获取连接数
	 */
	public int getConnectionCount() {	
		return this.connections.size();
	}

	/**
	 * 获取连接数量限制
	 */
	public int getConnectionLimit() {
		return connLimit.get();
	}

	/**
	 * 获取已经接受的流量
	 */
	public long getInByteCount() {
		return inByte.get();
	}

	/**
	 * 获取已经接受消息的数量
	 */
	public long getInMessageCount() {
		return inMessage.get();
	}

	/**
	 * 获取已经发送的流量
	 */
	public long getOutByteCount() {
		return outByte.get();
	}

	/**
	 * 获取已经发送消息的数量
	 */
	public long getOutMessageCount() {
		return outMessage.get();
	}

	/**
	 * 获取并且重置接收流量的值，
	 */
	public long resetInByteCount() {
		// getAndSet returns the count from before zeroing, so no increment is lost between reading
		// and resetting.
		return inByte.getAndSet(0);
	}

	/**
	 * 获取并且重置接受信息数量的值
	 */
	public long resetInMessageCount() {
		return inMessage.getAndSet(0);
	}

	/**
	 * 获取并且重置发送的流量
	 */
	public long resetOutByteCount() {
		return outByte.getAndSet(0);
	}

	/**
	 * 获取并且重置发送的信息的数量
	 */
	public long resetOutMessageCount() {
		return outMessage.getAndSet(0);
	}

	/**
	 * 设置连接限制的数量，小于 0 表示不限制
	 */
	public void setConnectionLimit(int limit) {
		// Example: -1 becomes 2147483647 (no limit), and 0 is kept as 0; the value is only stored
		// here.
		connLimit.set(limit < 0 ? Integer.MAX_VALUE : limit);
	}

	/**
	 * 增加收到消息的数量，原子操作
	 */
	public long increaseInMessageCount() {
		return inMessage.incrementAndGet();
	}

	/**
	 * 增加发送消息的数量，原子操作
	 */
	public long increaseOutMessageCount() {
		return outMessage.incrementAndGet();
	}

	/**
	 * 增加接受流量的计数
	 */
	public long increaseInByteCount(long count) {
		return inByte.addAndGet(count);
	}

	/**
	 * 增加发送流量器的计数
	 */
	public long increaseOutByteCount(long count) {
		return outByte.addAndGet(count);
	}

	/**
	 * 重置计数器
	 */
	public void reset() {
        // The four counters are reset one after another, not as one atomic step.
        resetInByteCount();
		resetInMessageCount();
		resetOutByteCount();
		resetOutMessageCount();
	}

	/**
	 * 获取当前状态
	 */
	public ChannelState state() {
		// Any state other than 1 is reported as STOPED.
		return state == 1 ?
				ChannelState.STARTED : ChannelState.STOPED;
	}
   
	/**
	 * 注册协议处理器
	 */
	public void registerProtocolHandle() throws Exception{
		Muxer muxer = Muxer.getMuxer();
		// With no Muxer or no header, registration is silently skipped.
		if (muxer  != null && protocolHeader != null){
			muxer.registerProtocolHandler(protocolHeader, this);
		}
	}

	/**
	 * 卸载协议处理器
	 */
	public void unregisterProtocolHandle(){
		Muxer muxer = Muxer.getMuxer();
		if (muxer != null && protocolHeader != null){
			muxer.unregisterProtocolHandler(protocolHeader);
		}
	}

	/**
	 * 获取通道的协议头
	 */
	public String getProtocolHeader() {
		return  protocolHeader;
	}

	/**
	 * Returns the live counter rather than a copy, so changes the caller makes update this
	 * channel's statistics directly.
	 */
	public AtomicLong getInByteCountRef() {
		return inByte;
	}

	public AtomicLong getInMessageCountRef() {
		return inMessage;
	}

	public AtomicLong getOutByteCountRef() {
		return outByte;
	}

	public AtomicLong getOutMessageCountRef() {
		return outMessage;
	}

	public boolean isMonitor() {
		return monitor;
	}

	public void setMonitor(boolean monitor) {
		boolean oldMonitor = this.monitor;
		this.monitor = monitor;
		// The attribute change notification is sent even when the value did not change.
		sendAttributeChangeNotification("Monitor", Boolean.valueOf(oldMonitor), Boolean.valueOf(monitor)); 
	}
	
    /**
     * {@inheritDoc}
     */
    public boolean removeConnection(Uuid uuid) {
		try {
			// Exceptions from close are turned into false, but by then closeConnection has already
			// removed the entry.
			return closeConnection(uuid);
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * 添加一个连接
     */
	public void addConnection(AbstractConnection<?,? extends Channel> connection) {
		connections.put(connection.getConnectionId(), connection);
	}
	
	/**
	 * 获取所有连接的id
	 * @return Set<Uuid>
	 */
	public Set<Uuid> getConnections(){
		// Returns a copy of the ids, so callers cannot change the connection map through it.
		return new HashSet<Uuid>(connections.keySet());
	}

}
