/*
 * Keeps every queue found under one directory in a map by queue name, and creates new queues as
 * subdirectories named after them. The constructor takes the directory lock and opens each
 * subdirectory that isQueueDir accepts. connect opens a channel from each send queue to its remote
 * queue and passes source and target names. On the receiving side acceptRemoteSender checks those
 * names before handing over the matching receive queue as the message target.
 */
package com.fensalor.mq.remote.transfer.sample;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.transfer.IMQMessageTarget;
import com.fensalor.mq.remote.transfer.MQMessageReceiverAccepter;
import com.fensalor.mq.remote.transfer.MQMessageSender;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SampleQueueManager extends MQMessageReceiverAccepter implements Iterable<SampleMessageQueue> 
{
    private static Logger logger=Env.env.getLogger(SampleQueueManager.class);
    /**
     * Keyed by each queue's stored name property, not by its directory name.
     */
    protected final ConcurrentHashMap<String,SampleMessageQueue> map=new ConcurrentHashMap<String,SampleMessageQueue>();
    protected final PathLocker locker;
    protected final File path;
    public SampleQueueManager(File path) throws IOException 
    {
        locker=new PathLocker(path,".samplequeues");
        this.path=path;
        File[] files=path.listFiles();
        if(files!=null) {
            for(File f:files) {
                if(!SampleMessageQueue.isQueueDir(f)) continue;
                try {
                    // Opened with no default properties, so settings come only from the queue's
                    // own file. A queue that fails to open is logged and skipped, as is one with
                    // no stored name, since the map rejects a null key.
                    SampleMessageQueue q=new SampleMessageQueue(f,null);
                    map.put(q.getName(),q);
                }catch(Exception ex) {
                    logger.error(ex);
                }
            }
        }
    }
    //Iterable<SampleMessageQueue>
    public Iterator<SampleMessageQueue> iterator() 
    {
        return map.values().iterator();
    }
    public Iterator<String> names() 
    {
        return map.keySet().iterator();
    }
    public SampleMessageQueue getQueue(String name)
    {
        return map.get(name);
    }
    public int size()
    {
        return map.size();
    }
    public SampleMessageQueue createSendQueue(String name,String remoteName) throws IOException
    {
        return createQueue(SampleMessageQueue.SEND_QUEUE,name,remoteName);
    }
    public SampleMessageQueue createRecvQueue(String name,String remoteName) throws IOException
    {
        return createQueue(SampleMessageQueue.RECEIVE_QUEUE,name,remoteName);
    }
    /**
     * Rejects a name already in the map or an existing directory of that name, so a new queue
     * never lands on existing files.
     */
    public SampleMessageQueue createQueue(int dir,String name,String remoteName) throws IOException
    {
        if(map.containsKey(name)) throw new IOException("queue "+name+" exists.");
        File d=new File(path,name);
        if(d.exists()) throw new IOException(d+" exists.");
        SampleMessageQueue ret=SampleMessageQueue.create(d,dir,name,remoteName);
        map.put(name,ret);
        return ret;
    }
    /**
     * Handles send queues one at a time and waits for each channel to connect; a failure is logged
     * and the next queue is still tried. Receive queues are left to acceptRemoteSender.
     */
    public void connect(ChannelConnection conn) throws IOException 
    {
        for(SampleMessageQueue queue:this) {
            //仅连接发送消息队列
            if(queue.getDirection()==SampleMessageQueue.SEND_QUEUE){
                queue.connected=true;
                Properties props=new Properties();
                props.setProperty("source",queue.getName());
                props.setProperty("target",queue.getRemoteName());
                try {
                    RemoteChannel channel=conn.createChannel(new MQMessageSender(queue),props);
                    logger.info("channel connect from "+queue.getName()+" to "+queue.getRemoteName());
                    channel.waitForConnected();
                }catch(Exception ex) {
                    logger.error(ex);
                }
            }
        }
    }
    /**
     * Example: a send queue "out" with remote "in" sends source out and target in. It is accepted
     * only if "in" exists here as a receive queue whose remote name is "out"; any mismatch throws
     * IOException.
     */
    protected IMQMessageTarget acceptRemoteSender(ChannelConnection conn,Properties props) throws IOException 
    {
        String sname=props.getProperty("source");
        String tname=props.getProperty("target");
        SampleMessageQueue queue=getQueue(tname);
        if(queue==null) throw new IOException(tname+" not exists.");
        if(queue.getDirection()!=SampleMessageQueue.RECEIVE_QUEUE) 
            throw new IOException(tname+" not a receive queue.");
        if(!queue.getRemoteName().equals(sname)) 
            throw new IOException(tname+" source name "+queue.getRemoteName()+" != "+sname);
        queue.connected=true;
        return queue;
    }
}
