/*
 * Keeps a persistent message queue in one directory, one file per message, and restores it on
 * opening. Each stored message sits in one of three lists. recvQueue holds messages put by a
 * remote sender until commitMessage moves them to queue. queue holds messages ready to read.
 * sendQueue holds messages handed out by getMessage until ackMessage deletes them or
 * recoverMessage puts them back at the head of queue. messageCount and messageSize cover all three
 * lists and limit writing, while direction and the connected flag gate readability and
 * writability. List changes happen under the inherited sync lock, and blocked senders and
 * receivers wait on states announced through notifyStateChanged.
 */
package com.fensalor.mq.remote.transfer.sample;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.AbstractConnection;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.transfer.IMQMessageSource;
import com.fensalor.mq.remote.transfer.IMQMessageTarget;
import com.fensalor.mq.remote.transfer.MQMessage;
import com.fensalor.mq.remote.transfer.MQMessageKey;
import com.fensalor.mq.remote.util.IDataInput;
import com.fensalor.mq.remote.util.IDataOutput;
import com.fensalor.mq.remote.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Acts as a message source (getMessage, ackMessage, recoverMessage) and as a message target
 * (putMessage, commitMessage), while local callers use sendMessage and recvMessage.
 */
public class SampleMessageQueue extends AbstractConnection 
    implements IMQMessageSource,IMQMessageTarget 
{
    public static final boolean DEBUG=false;
    private static final Logger logger=Env.env.getLogger(SampleMessageQueue.class);
    
    /**
     * Direction values kept in the "dir" property: a SEND_QUEUE needs a connection to be readable,
     * a RECEIVE_QUEUE needs one to be writable.
     */
    public static final int SEND_QUEUE=1;
    public static final int RECEIVE_QUEUE=2;
    public static final int DEFAULT_MAX_COUNT = 100;
    public static final long DEFAULT_MAX_SIZE = 100000L;
    
    /**
     * Both limits are replaced in the constructor, so these MAX_VALUE starting values never take
     * effect.
     */
    protected long maxQueueSize = Long.MAX_VALUE;
    protected int maxMessageCount = Integer.MAX_VALUE;
    protected final String name;
    protected String remoteName;
    
    /**
     * Messages put by a remote sender but not yet committed; they count toward the limits but
     * cannot be read.
     */
    protected final LinkedList<SampleMessageHandler> recvQueue=new LinkedList<SampleMessageHandler>();
    protected final LinkedList<SampleMessageHandler> queue=new LinkedList<SampleMessageHandler>();
    /**
     * Messages handed out by getMessage and waiting for an ack or a recover, in hand-out order.
     */
    protected final LinkedList<SampleMessageHandler> sendQueue=new LinkedList<SampleMessageHandler>();
    /**
     * Hands out the strictly increasing timestamps that name and order saved messages.
     */
    protected final Timestamp seq;
    /**
     * Cover every stored message in all three lists: saveMessage adds to them and deleteMessage
     * subtracts.
     */
    protected long messageSize;
    protected int messageCount;
    //以毫秒为精度的最后一条消息时间戳
    protected long lastMessageTimestamp;
    //以毫秒为精度的最后一条提交消息时间戳
    protected long lastSourceTimestamp;
    protected boolean connected = false;
    
    protected final PathLocker locker;
    
    protected final File propsFile;
    protected final File path;
    protected final Properties props;
    
    /**
     * Writes the settings to the properties file at once, so the directory reopens with the same
     * direction and names.
     */
    public static SampleMessageQueue create(File path,int dir,String name,String remoteName) throws IOException
    {
        Properties props=new Properties();
        props.setProperty("name",name);
        props.setProperty("remote",remoteName);
        props.setProperty("dir",String.valueOf(dir));
        SampleMessageQueue ret=new SampleMessageQueue(path,props);
        ret.saveConfig();
        return ret;
    }
    /**
     * A directory counts as a queue when it holds the marker file whose name the constructor gives
     * to PathLocker.
     */
    public static boolean isQueueDir(File dir)
    {
        return new File(dir,".samplequeue").exists();
    }
    /**
     * Settings stored in .properties override dprops, which may be null, and every file that loads
     * as a message is restored.
     */
    SampleMessageQueue(File path,Properties dprops) throws IOException 
    {
        super(null,0);
        this.path=path;
        locker=new PathLocker(path,".samplequeue");
        propsFile=new File(path,".properties");
        props=Util.loadProperties(propsFile,dprops);
        name=props.getProperty("name");
        // A missing dir property gives 0, which matches neither direction, so neither connection
        // rule applies.
        super.direction=Integer.parseInt(props.getProperty("dir","0"));
        remoteName=props.getProperty("remote");
        maxMessageCount=Integer.parseInt(props.getProperty("maxCount",String.valueOf(DEFAULT_MAX_COUNT)));
        maxQueueSize=Long.parseLong(props.getProperty("maxSize",String.valueOf(DEFAULT_MAX_SIZE)));
        ArrayList<SampleMessageHandler> msgList=new ArrayList<SampleMessageHandler>();
        File[] files=path.listFiles();
        if(files!=null) {
            for(File f:files) {
                // A file that fails to load is logged and skipped, so one bad file does not stop
                // the queue opening; a null result also skips the file.
                try {
                    SampleMessageHandler msgh=SampleMessageHandler.load(f);
                    if(msgh!=null) msgList.add(msgh);
                }catch(Exception ex) {
                    logger.error(ex);
                }
            }
        }
        // Restored messages are ordered by SampleMessageHandler's comparison and all go to queue,
        // so recvQueue and sendQueue always start empty.
        Collections.sort(msgList);
        for(int i=0;i<msgList.size();i++) {
            SampleMessageHandler msgh=msgList.get(i);
            queue.add(msgh);
            messageCount++;
            messageSize+=(long)msgh.size();
            lastMessageTimestamp=Math.max(lastMessageTimestamp,msgh.getTimestamp());
            lastSourceTimestamp=Math.max(lastSourceTimestamp,msgh.getSourceTimestamp());
        }
        // Starting the sequence at the newest restored timestamp orders new messages after the old
        // ones.
        seq=new Timestamp(lastMessageTimestamp);
    }
    /**
     * Logs the error and returns false instead of throwing.
     */
    protected boolean saveConfig()
    {
        try {
            Util.saveProperties(propsFile,props);
            return true;
        }catch(Exception ex) {
            logger.error(ex);
            return false;
        }
    }
    public String getName()
    {
        return name;
    }
    public String getRemoteName()
    {
        return remoteName;
    }
    public int getMessageCount()
    {
        return messageCount;
    }
    public long getMessageSize()
    {
        return messageSize;
    }
    /**
     * Clamped at zero: with maxCount 100 and 120 stored messages the result is 0, not -20.
     */
    public int  getAvailableCount() 
    {
        sync.lock();
        try {
            int ret=maxMessageCount-messageCount;
            if(ret<0) ret=0;
            return ret;
        }finally {
            sync.unlock();
        }
    }
    /**
     * Same clamp for bytes: maxSize 100000 with 100500 bytes stored gives 0.
     */
    public long getAvailableSize() 
    {
        sync.lock();
        try {
            long ret=maxQueueSize-messageSize;
            if(ret<0) ret=0;
            return ret;
        }finally {
            sync.unlock();
        }
    }
    public MQMessage readMessage(IDataInput input) throws IOException
    {
        return SampleMessage.read(input);
    }
    /**
     * Only SampleMessage instances can be written; any other MQMessage type fails the cast.
     */
    public void writeMessage(IDataOutput out,MQMessage msg) throws IOException
    {
        ((SampleMessage)msg).write(out);
    }
    protected void finalClose() throws Throwable 
    {
        locker.close();
    }
    public boolean isConnected() 
    {
        return connected;
    }
    public void connect(boolean flag) 
    {
        //此处只是设置连接标记，用于计算可读可写状态
        //不需要锁。
        connected=flag;
        notifyStateChanged();
    }
    public boolean isWritable()
    {
        sync.lock();
        try {
            //接收队列在没有与远端连接时不产生可写状态。
            //发送队列不关注是否与远端连接，只要队列没有满就可写。
            if(direction==RECEIVE_QUEUE && !connected) {
                return false;
            }
            // Only the state before the next message is checked, so one message can carry the
            // total past maxQueueSize: at 99990 of 100000 bytes a 500-byte message is still
            // accepted.
            return messageCount<maxMessageCount && messageSize<maxQueueSize;
        }finally {
            sync.unlock();
        }
    }
    public boolean isReadable()
    {
        sync.lock();
        try {
            //发送队列在没有与远端连接时不产生可读状态。
            //接收队列不关注是否与远端连接，只要有消息就可读。
            if(direction==SEND_QUEUE && !connected) {
                return false;
            }
            return queue.size()>0;
        }finally {
            sync.unlock();
        }
    }
    @Override
    public void recoverMessage(MQMessageKey key) throws IOException 
    {
        recoverMessage(key,null);
    }
    public void ackMessage(MQMessageKey key) throws IOException 
    {
        checkOpen();
        ackMessage((SampleMessageKey)key,false);
    }
    /**
     * Passes the message's own timestamp as the source timestamp, which putMessage's duplicate
     * check and commitMessage's key matching rely on.
     */
    protected SampleMessageHandler saveMessage(SampleMessage msg) throws IOException 
    {
        return saveMessage(msg.getTimestamp(),msg.key.flag,msg.key.getKey(),msg.getData());
    }
    /**
     * Writes the message file under a new sequence timestamp, then updates the counters and the
     * latest timestamps; callers hold sync.
     */
    protected SampleMessageHandler saveMessage(long srctime,int flag,byte[] key,byte[] data) throws IOException 
    {
        SampleMessageHandler msgh=SampleMessageHandler.save(path,seq.next(),srctime,flag,key,data);
        messageCount++;
        messageSize+=(long)msgh.size();
        lastMessageTimestamp=Math.max(lastMessageTimestamp,msgh.getTimestamp());
        lastSourceTimestamp=Math.max(lastSourceTimestamp,msgh.getSourceTimestamp());
        return msgh;
    }
    /**
     * Counters change only after the file is gone, so a failed delete throws and leaves the counts
     * as they were.
     */
    protected void deleteMessage(SampleMessageHandler msgh) throws IOException 
    {
        if(!msgh.delete()) throw new IOException("delete "+msgh.file+" failed.");
        messageCount--;
        messageSize-=(long)msgh.size();
    }
    /**
     * Keys match messages by sequence timestamp. Example: sendQueue holds 5, 6, 7 and key 6 is
     * acked: 5 is deleted with a warning, then 6 is deleted, and 7 stays pending.
     */
    private void ackMessage(SampleMessageKey key,boolean recover) throws IOException 
    {
        String staction=recover?"recover":"acknownledge";
        //sendQueue中早于key的消息会被一并确认（或恢复），然后再处理key对应的消息。
        sync.lock();
        try {
            int pos=0;
            while(sendQueue.size()>0) {
                SampleMessageHandler msgh=sendQueue.getFirst();
                if(msgh.getTimestamp()>=key.getTimestamp()) break;
                // Recovered messages go back to the head of queue in their original order:
                // recovering messages 5, 6 and 7 leaves queue starting 5, 6, 7.
                if(recover) queue.add(pos++,msgh);
                else deleteMessage(msgh);
                sendQueue.removeFirst();
                logger.warn(msgh+" is auto "+staction+" by later "+key+" acknownledge");
            }
            // A key older than every pending message, or one already handled, only logs a warning
            // here.
            if(sendQueue.size()==0 || sendQueue.getFirst().getTimestamp()!=key.getTimestamp()) {
                logger.warn(key+" not exists or need not "+staction);
            }else {
                SampleMessageHandler msgh=sendQueue.getFirst();
                // pos counts the earlier messages already put back, so the keyed message follows
                // them at the head of queue.
                if(recover) queue.add(pos,msgh);
                else deleteMessage(msgh);
                sendQueue.removeFirst();
            }
        }finally {
            sync.unlock();
        }
        notifyStateChanged(2);
    }
    
    /** 获取信息，如果队列中没有消息则返回null。
     * 如果没有remote连接还是可以取到消息的。
     */
    public MQMessage getMessage() throws IOException
    {
        checkOpen();
        SampleMessageHandler msgh;
        sync.lock();
        try {
            if(queue.size()==0) return null;
            // Moving the message into sendQueue keeps its file on disk until an ack or a recover.
            msgh=queue.removeFirst();
            sendQueue.addLast(msgh);
        }finally {
            sync.unlock();
        }
        notifyStateChanged(2);
        return msgh.getMessage();
    }
    /** 发送消息，无限等待直到队列中可以放置消息或者队列关闭。*/
    public SampleMessage sendMessage(String skey,String sdata) throws IOException,InterruptedException
    {
        // Strings are encoded as UTF-8, with the flag set and no timeout.
        return sendMessage(skey.getBytes("UTF8"),sdata.getBytes("UTF8"),true,-1L);
    }
    /** 发送消息并指定等待时长
     * 当等待时间不大于0时表示无限等待直到队列中可以放置消息或者队列关闭。
     * 否则当等待时间到时以后未放置消息则返回null
     */
    public SampleMessage sendMessage(byte[] key,byte[] data,boolean hasFlag,long tmeout) throws IOException,InterruptedException
    {
        checkOpen();
        long st0=System.currentTimeMillis();
        long tmleft=tmeout;
        // A null key or null data becomes IOUtil.NULL_BYTES before saving.
        if(key==null) key=IOUtil.NULL_BYTES;
        if(data==null) data=IOUtil.NULL_BYTES;
        int flag=hasFlag?1:0;
        // Waits in slices of at most one second, so a close is noticed. With tmeout 2500 and no
        // room, the waits are 1000, 1000 and 500 ms, then tmleft reaches 0 and null is returned.
        // With tmeout at most 0, every slice stays 1000.
        while(!isWritable() && !isClosed()) {
            long timeout=1000L;
            //不处理精度问题，仅保证毫秒级
            if(tmeout>0) {
                if((tmleft=st0+tmeout-System.currentTimeMillis())<timeout) {
                    timeout=tmleft;
                }
            }
            if(timeout<=0) return null;
            waitState(6,timeout);
        }
        
        SampleMessageHandler msgh=null;
        sync.lock();
        try {
            // Checked again under the lock, because the wait loop also ends when the queue closes.
            checkOpen();
            // Locally sent messages get source timestamp 0, so only the sequence timestamp orders
            // them.
            msgh=saveMessage(0,flag,key,data);
            queue.addLast(msgh);
        }finally {
            sync.unlock();
        }
        
        notifyStateChanged(1);
        
        return msgh==null?null:msgh.getMessage();
    }
    /** 接收消息，无限等待直到队列中有消息或者队列关闭。*/
    public SampleMessage recvMessage() throws IOException,InterruptedException
    {
        return recvMessage(-1);
    }
    /** 接收消息并指定等待时长。
     * 当等待时间不大于0时表示无限等待直到队列中有消息或者队列关闭。
     * 否则当等待时间到时以后未取到消息则返回null
     */
    public SampleMessage recvMessage(long tmeout) throws IOException,InterruptedException
    {
        checkOpen();
        long st0=System.currentTimeMillis();
        long tmleft=tmeout;
        SampleMessage ret=null;
        while(ret==null) {
            // When queue is empty this returns null, and the inner loop waits for readability or
            // close before trying again.
            ret=(SampleMessage)getMessage();
            //如果得到了消息或者已经关闭则返回
            if(ret==null) {
                while(!isReadable() && !isClosed()) {
                    long timeout=1000L;
                    if(tmeout>0) {
                        if((tmleft=st0+tmeout-System.currentTimeMillis())<timeout) {
                            timeout=tmleft;
                        }
                    }
                    // Same slicing as in sendMessage: a positive tmeout ends with null once it
                    // runs out, otherwise the wait lasts until the queue is readable or closed.
                    if(timeout<=0) return null;
                    waitState(5,timeout);
                }
                // A closed queue returns null here instead of looping back to getMessage.
                if(isClosed()) return null;
            }
        }
        notifyStateChanged(2);
        return ret;
    }
    //IMQMessageTarget
    public int putMessage(MQMessage msg) throws IOException 
    {
        // Example: with lastSourceTimestamp 5000, a message stamped 5000 or 4999 returns 3 and
        // nothing is stored, while 5001 is saved into recvQueue. lastSourceTimestamp also comes
        // from restored files, so the check holds after reopening.
        checkOpen();
        sync.lock();
        try {
            //提交时间戳不晚于最后提交时间戳时说明是重复提交。
            if(((SampleMessage)msg).getTimestamp()<=lastSourceTimestamp) {
                //同一毫秒内提交的消息这里认为是重发
                return 3;
            }
            SampleMessageHandler msgh=saveMessage((SampleMessage)msg);
            recvQueue.add(msgh);
        }finally {
            sync.unlock();
        }
        notifyStateChanged(1);
        return 1;
    }
    /**
     * Matches by source timestamp. Example: recvQueue holds sources 100, 200, 300 and key 200 is
     * committed: 100 moves to queue with a warning, then 200 moves, and 300 waits.
     */
    public void commitMessage(MQMessageKey key) throws IOException 
    {
        checkOpen();
        SampleMessageKey skey=(SampleMessageKey)key;
        sync.lock();
        try {
            while(recvQueue.size()>0) {
                SampleMessageHandler msgh=recvQueue.getFirst();
                if(msgh.getSourceTimestamp()>=skey.getTimestamp()) break;
                queue.addLast(recvQueue.removeFirst());
                logger.warn(msgh+" is auto commit by later "+skey+" acknownledge");
            }
            if(recvQueue.size()==0 || recvQueue.getFirst().getSourceTimestamp()!=skey.getTimestamp()) {
                logger.warn(skey+" not exists or need not commit.");
            }else {
                SampleMessageHandler msgh=recvQueue.removeFirst();
                queue.addLast(msgh);
            }
        }finally {
            sync.unlock();
        }
        notifyStateChanged(1);
    }
    private void dump(String msg,Object obj) {
        System.out.println("\tqueue("+getName()+")\t"+msg+obj);
    }
    /**
     * Values are read one at a time, so they may not agree with each other while other threads
     * change the queue.
     */
    public void dump(){
        dump("availableCount  : ",getAvailableCount());
        dump("availableSize   : ",getAvailableSize());
        dump("messageCount    : ",getMessageCount());
        dump("messageSize     : ",getMessageSize());
        dump("closed          : ",isClosed());
        dump("recv queue      : ",recvQueue.size());
        dump("queue           : ",queue.size());
        dump("send queue      : ",sendQueue.size());
        dump("state           : ",getState());
        dump("readable        : ",isReadable());
        dump("writable        : ",isWritable());
    }
    /**
     * Works like ackMessage with recover set: the keyed message and any earlier pending ones go
     * back to the head of queue.
     */
    public void recoverMessage(MQMessageKey key,String error) throws IOException 
    {
        checkOpen();
        ackMessage((SampleMessageKey)key,true);
    }
}
