/*
 * Multiplexes many virtual channels over one block connection. Each Block carries a pair of
 * channel ids, and incoming blocks are routed through Channels to the matching RemoteChannel.
 * Outgoing data is gathered from the channels by a sender actor. Channel 0 carries the
 * ChannelManager control protocol and is set up in the constructor before the actors start. The
 * underlying connection's state notifier drives two TaskActors: readable wakes the receiver
 * (doInput), writable wakes the sender (doOutput), and closed closes this object. Outgoing
 * bandwidth is shared by priority with manager traffic drained first, and an idle timeout closes
 * the connection.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.AbstractLock;
import com.fensalor.mq.remote.util.IStateNotifier;
import com.fensalor.mq.remote.util.LinkedEntry;
import com.fensalor.mq.remote.util.LinkedSet;
import com.fensalor.mq.remote.util.TaskActor;
import com.fensalor.mq.remote.util.databuffer.Block;
import com.fensalor.mq.remote.util.databuffer.BlockCache;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;
import com.fensalor.mq.remote.util.databuffer.SyncBlockQueue;
import com.fensalor.mq.remote.util.timeout.IdleTimeout;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;

/**
 * 对BIOConnection的封装  <br>
 * 在BIO连接上构建虚拟多通道连接。 
 */
public class ChannelConnection extends AbstractConnection implements ChannelConnectionMBean {
	private static final long serialVersionUID = 8927175472809520620L;

	final public static boolean DEBUG=false;
	private static final Logger logger=Env.env.getLogger(ChannelConnection.class);    
    /**
     * Shared by all instances: the convenience constructors hand it to the block connections they
     * build, and the main constructor stores it in blockCache.
     */
    final public static BlockCache _blockCache = BlockCache.defaultCache;
    //for channel set,not for block data cache
    final LinkedSet<RemoteChannel> outputSet=new LinkedSet<RemoteChannel>(AbstractLock.createSimpleLock());    
    /**
     * Blocks already cut from a channel and waiting to be written; doOutput1 always empties this
     * before pulling more from any channel.
     */
    private BlockQueue outputQueue=new SyncBlockQueue(AbstractLock.createSimpleLock());

    final Channels channels=new Channels(null, this);
    final IBlockConnection conn;
    IChannelAccepter accepter;
    final ChannelManager manager;
    final TaskActor sender, receiver;
    final BlockCache blockCache;
    
    
    /**
     * Weight per priority level 0..10, filled by refreshPriorityFactor; a channel's priority
     * indexes it directly, so priorities must lie within 0..10.
     */
    final float priority_factors[]=new float[11];
    float priority_level_factor=Config.CONN_DEFAULT_PRIORITY_LEVEL_FACTOR;
    
    int blockBandWidth=Config.CONN_DEFAULT_BLOCK_BAND_WIDTH;
    int minBlockBandWidth=Config.CONN_DEFAULT_MIN_BAND_WIDTH;
    
    //server connection timeout
    final IdleTimeout idleTimeout= new IdleTimeout(Config.CONN_DEFAULT_SERVER_IDLE_TIMEOUT){
        public void onIdleTimeout() {
            logger.debug("connection idle timeouted.");
            ChannelConnection.this.close("idle timeout");             
        }        
    };
    
	////////////MBEAN FUNCTION/////////////
    public int getChannelCount() {
        return channels.size();
    }
    public long getIdleTimeout() {
        return idleTimeout.getTimeout();
    }
    public void setIdleTimeout(long timeout) {
        // Changes made after the connection is closed are ignored.
        if(!isClosed()) {
            idleTimeout.setTimeout(timeout);
        }        
    }
    
    public int getUsingCounter() {
        return idleTimeout.getUsingCount();
    }
    
    public float getPriorityFactor() {
        return priority_level_factor;
    }
    
    //计算优先级权重
    private void refreshPriorityFactor() {
        // Level 10 gets weight 1 and each lower level is divided once more by the factor: with a
        // factor of 2, level 9 gets 0.5, level 8 gets 0.25 and level 0 gets 1/1024. A factor of 1
        // gives every level equal weight.
        float factor=1;
        float priority_level_factor=this.priority_level_factor;
        for(int i=10; i >= 0;i--) {
            priority_factors[i]=factor;
            factor/=priority_level_factor;
        }
    }
    public void setPriorityFactor(float priority_level_factor) {
        // An unchanged value returns early; values outside 1..2 inclusive are logged and rejected,
        // leaving the existing weights in place.
        if(this.priority_level_factor==priority_level_factor)
            return;
        if(priority_level_factor < 1 || priority_level_factor > 2F) {
            logger.error("priorityFactor must between 1 and 2", null);
            return;
        }
        this.priority_level_factor = priority_level_factor;
        refreshPriorityFactor();
    }
    
    public int getBlockBandWidth() {
        return blockBandWidth;
    }
    public int getMinBlockBandWidth() {
        return minBlockBandWidth;
    }
    /**
     * Not range-checked here; doOutput1 still raises each grant to at least minBlockBandWidth and
     * Config.CONN_MIN_BAND_WIDTH.
     */
    public void setBlockBandWidth(int blockBandWidth) {       
        this.blockBandWidth = blockBandWidth;
    }
    public void setMinBlockBandWidth(int minBlockBandWidth) {       
        this.minBlockBandWidth = minBlockBandWidth;
    }
    ////////////END MBEAN FUNCTION/////////////
    
    
    /**
     * 以指定的流接口和缺省的配置创建多通道连接对象，默认采用BIO实现模式，
     * 如果指定了ChannelAccepter对象，则可以接收来自对端的通道创建请求
     * @param bio			 流接口，如果该流连接已失效，则当前对象将无法进行连接操作
     * @param accepter		 需要接收的外来通道处理器对象
     * @throws IOException	 连接或管理通道创建失败
     */
    public ChannelConnection(StreamBIO bio,boolean connect, IChannelAccepter accepter) throws IOException {
        this(new BIOConnection(_blockCache, bio,connect),accepter);        
    }

    /**
     * 以指定的Socket连接参数创建多通道连接对象，默认采用BIO实现模式，
     * 如果指定了ChannelAccepter对象，则可以接收来自对端的通道创建请求
     * @param socket		 流接口，如果该流连接已失效，则当前对象将无法进行连接操作
     * @param accepter		 需要接收的外来通道处理器对象
     * @throws IOException	 连接或管理通道创建失败
     */
    public ChannelConnection(Socket socket,boolean connect, IChannelAccepter accepter) throws IOException {
        this(new BIOConnection(_blockCache, socket,connect),accepter);
    }

    /**
     * 以指定的SocketChannel连接参数创建NIO的多通道连接对象，如果指定了ChannelAccepter对象，则可以接收来自对端的通道创建请求
     * @param channel		 流接口，如果该流连接已失效，则当前对象将无法进行连接操作
     * @param accepter		 需要接收的外来通道处理器对象
     * @throws IOException	 连接或管理通道创建失败
     */
    public ChannelConnection(SocketChannel channel,boolean client, IChannelAccepter accepter) throws IOException {
        this(AbstractNIOConnection.create(_blockCache, channel,client),accepter);
    }
    
    /**
     * 以指定的已创建并有效的连接创建对象，如果指定了ChannelAccepter对象，则可以接收来自对端的通道创建请求
     * @param conn		 流接口，如果该流连接已失效，则当前对象将无法进行连接操作
     * @param accepter		 需要接收的外来通道处理器对象
     * @throws IOException	 管理通道创建失败
     */
    public ChannelConnection(IBlockConnection conn, IChannelAccepter accepter) throws IOException {
        super(null,conn.getDirection());
        this.blockCache=_blockCache;
        this.conn=conn;
        this.accepter=accepter;
        // The manager channel is registered first: a fresh Channels starts its slot search at 0,
        // so the channel lands on MANAGER_CHANNEL_ID, which the next check verifies.
        manager=new ChannelManager(this);
        RemoteChannel channel=new RemoteChannel(this, manager,0);
        channels.addChannel(channel);
        if(channel.channelId!=Channels.MANAGER_CHANNEL_ID)
            throw new IOException("init failed,manager channel can't create.");
        channel.initialize();
        // Both ends use id 0 for the control channel, so it is paired with id 0 without any
        // handshake.
        channel.connect(Channels.MANAGER_CHANNEL_ID);
        channel.connected=true;//manager channel always connected.
        
        // The actors are built only after the manager channel exists, since doOutput1 reads
        // manager.managerChannel.
        this.sender=new TaskActor(){
            protected boolean executeTasks() {
                return doOutput();                
            }
            protected void cleanup() {                
            }                    
        };
        this.receiver=new TaskActor(){
            protected boolean executeTasks() {
                 return doInput();                
            }
            protected void cleanup() {                 
            }            
        };
        // After handling the state bits, the notifier always forwards to notifyStateChanged,
        // including after a close.
        this.conn.addStateNotifier(new IStateNotifier(){
            // state bits: 1 readable, 2 writable, 4 closed
            public void notifyStateChanged(int state) {
                if((state & 1)!=0)
                    receiver.notifyExcute();
                if((state & 2)!=0)
                    sender.notifyExcute();
                if((state & 4)!=0)
                    ChannelConnection.this.close();
                ChannelConnection.this.notifyStateChanged();
            }
        });
        // The weights are computed before any output, then both actors are woken once instead of
        // waiting for the first state change.
        refreshPriorityFactor();
        channel.outputReady();
        receiver.notifyExcute();
        sender.notifyExcute();
        registerMBean();
    }
   
    /**
     * Non-manager channels join the round-robin set only when their output is ready. The manager
     * channel never enters the set, because doOutput1 drains it directly on every pass, so for it
     * only the sender is woken.
     */
    void notifyChannelOutput(RemoteChannel channel) {
        if(channel!=manager.managerChannel) {            
            if(channel.isOutputReady()) {
                outputSet.addLast(channel.outputEntry);
                sender.notifyExcute();
            }
        } else {
            sender.notifyExcute();
        }
    }
    
    void notifyChannelPriorityChanged(RemoteChannel channel) {
    }
    
    /**
     * Delegates to the manager, which frees the slot and, when the channel is still paired, tells
     * the peer.
     */
    void notifyChannelClosed(RemoteChannel channel) {
        manager.closeChannel(channel);
    }
    
    /**
     * 创建一个通道处理器对应的远程通道，这个可以一个更高层协议的实现对象
     * @param processor		处理器对象，如果实现对象，将收到对应的事件通知
     * @param init_props		初始化参数
     * @return				创建的远程通道接口
     * @throws IOException	如果当前连接已关闭，或者创建远程通道失败
     */
    public RemoteChannel createChannel(IChannelProcessor processor, Properties init_props) throws IOException {
        // Rejects the call on a closed connection before any slot is allocated.
        checkOpen();
        return manager.createChannel(processor,init_props);
    }

    protected void finalClose() throws Throwable {
        // The Channels iterator re-locks on each step and skips emptied slots, so channels
        // removing themselves while closing do not disturb the walk.
        Iterator<RemoteChannel> chnls=channels.getChannels();//close all remote channel.
        while(chnls.hasNext()) {
            chnls.next().close();
        }
        conn.close();
        idleTimeout.close();//cancel idle checking task.
    }

    public boolean isConnected() {
        return conn.isConnected();
    }

    public boolean isReadable() {
        return false;
    }

    public boolean isWritable() {
        return false;
    }
    /**
     * 异步发送PING请求
     * @param data			发送到对方的数据
     * @param timeout		等待响应的超时毫秒数
     * @param callback		响应到达的通知对象
     * @return				请求应答的Future接口对象
     * @throws IOException	如果当前连接已关闭
     */
    public RequestFuture ping(String data, long timeout, IRequestCallback callback) throws IOException {
        return manager.ping(data, timeout, callback);
    }

    /**
     * 同步发送PING请求
     * @param data			发送到对方的数据
     * @param timeout		等待响应的超时毫秒数
     * @throws IOException	如果当前连接已关闭，或连接到达失败
     * @throws InterruptedException
     */
    public void ping(String data, long timeout) throws IOException, InterruptedException {
        // Blocks until the response arrives or the timeout passes, then getResultThrowError raises
        // any failure as an exception.
        manager.ping(data, timeout, null).waitFor().getResultThrowError();
    }

    /**
     * Reads at most one block per call. Returns true once a block was handled, whether delivered
     * or discarded, and false when closed, not readable or no block is ready.
     */
    protected boolean doInput() {
        try {
            if(!isClosed() && conn.isReadable()) {
                Block block = conn.readBlock();
                if(block==null)
                    return false;
                
                // The using count is held for the whole dispatch and released in finally, even
                // when delivery fails.
                idleTimeout.enterUsing();
                try {
                    super.append_input(block.getBlockDataSize());
                    int id = block.getChannelId();
                    int remoteId = block.getRemoteId();
                    // The lookup uses the block's remote id as the local slot and requires that
                    // slot's channel to have the block's channel id as its remoteChannelId; a
                    // stale or mismatched pair gives null and the block is dropped.
                    RemoteChannel channel = channels.getChannel(remoteId,id);
                    if(channel == null) {
                        logger.debug("channel not exists channelid="+remoteId+", remoteId="+id+" ,"+block.getBlockDataSize()+" bytes discard.");
                    } else {
                        try {
                            channel.input.appendBlock(block) ;
                            channel.outputReady();
                        } catch(Exception e) {
                            logger.ioErr(e);
                            channel.close();
                        }
                    }
                    return true;
                }finally {
                    idleTimeout.leaveUsing();
                }
            }
        }catch (Exception e) {
            logger.ioErr(e);
            close();
        }
        return false;
    }
    
    /**     
     * 对端通过NIO检测返回可写方法进行触发调用，属于非中间状态方法
     */
    protected boolean doOutput() {
    	idleTimeout.enterUsing();
        try {
        	// Writes blocks until doOutput1 reports nothing more, then flushes once if at least
        	// one block went out; the return value tells the sender whether progress was made.
        	int count=0;
            try {
	        	while(doOutput1()) {
	        		count ++;
	        	}
	        	if(count>0)
	        		conn.flush(true);	       
            } catch (Exception e) {
            	logger.ioErr(e);	    	
            	close();
            	return false;
            }
            return count>0;
        }finally{
        	idleTimeout.leaveUsing();
        }
    }
    
    /**
     * Returns true after writing exactly one block. Returns false once either side is closed, the
     * connection is not writable, or every source is empty. Each pass draws from sources in this
     * order: already queued blocks, then all pending manager-channel data with no bandwidth limit,
     * then one user channel from the front of the round-robin set.
     */
    protected boolean doOutput1() throws IOException {
        while(!isClosed() && !conn.isClosed() && conn.isWritable()) {
            Block block=outputQueue.removeFirst();
            if(block != null) {
                super.append_output(block.getBlockDataSize());
                conn.writeBlock(block);
                return true;
            }
            manager.managerChannel.output.getInputNoLimit(outputQueue);
            if(!outputQueue.isEmpty())
                continue;
            LinkedEntry entry=outputSet.removeFirst();
            if(entry==null) {
                return false;
            }
            RemoteChannel channel=(RemoteChannel)entry.owner;
            
            // The grant is blockBandWidth scaled by the channel's priority weight, then raised to
            // both minimums. Example: blockBandWidth 1000, level factor 2 and priority 8 give
            // weight 0.25 and a grant of 250, lifted further if minBlockBandWidth is larger.
            int bandwidth=(int)(blockBandWidth*priority_factors[channel.priority]);
            if(bandwidth<minBlockBandWidth)bandwidth=minBlockBandWidth;
            if(bandwidth<Config.CONN_MIN_BAND_WIDTH) bandwidth=Config.CONN_MIN_BAND_WIDTH;
            channel.output.appendBandAvailable(bandwidth);
            // Unlike the manager's getInputNoLimit, getInput is bounded by the credit just
            // granted; a channel with data left goes to the back of the set, so channels take
            // turns.
            channel.output.getInput(outputQueue);        
            if(channel.output.isReadable()) {
                outputSet.addLast(channel.outputEntry);
            }
        }
        return false;
    }
}
