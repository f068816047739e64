/*
 * Fixed table of up to 32768 channel slots for one connection, where a channel's id is its slot
 * index. addChannel hands out slots round-robin, getChannel looks them up (optionally checking the
 * peer id), removeChannel frees them and getChannels walks the table; table access in these takes
 * the sync lock. Adding and removing also adjust the connection's idle-timeout using count.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.LinkedSet;
import com.fensalor.mq.remote.util.SyncObject;

import java.io.IOException;
import java.util.Iterator;

public class Channels extends SyncObject {
    private static final Logger logger=Env.env.getLogger(Channels.class);
    LinkedSet<RemoteChannel> outputSet=new LinkedSet<RemoteChannel>(null);
    
    public static final int MANAGER_CHANNEL_ID=0;
    public static final int MIN_CHANNEL_ID=0;
    public static final int MAX_CHANNEL_ID=32767;
    public static final int MAX_CHANNELS=32768;
    
    private int slot_index=-1;
    RemoteChannel[] slots=new RemoteChannel[MAX_CHANNELS];
    
    private int size=0;
    
    final ChannelConnection conn;
    public Channels(Object sync_res, ChannelConnection conn) {
        super(sync_res);
        this.conn=conn;
    }
    
    public static boolean isValidId(int id) {
        return id>=MIN_CHANNEL_ID && id <= MAX_CHANNEL_ID;
    }
    
    public int size() {
        return size;
    }
    
    /**
     * Walks slots from the highest index down, taking the lock only inside hasNext. next returns
     * what the last hasNext found (null before the first call), and remove does nothing; slots
     * freed between calls are skipped.
     */
    public Iterator<RemoteChannel> getChannels() {
        return new Iterator<RemoteChannel>() {
            int index=slots.length;RemoteChannel next=null;
            public void remove() {}
            public RemoteChannel next() {  return next;}            
            public boolean hasNext() {
                sync.lock();
                try{
                    next=null;
                    while(true) {
                        index--;
                        if(index < 0) {                            
                            return false;
                        }
                        next=slots[index];
                        if(next != null) {
                            return true;
                        }
                    }
                }finally {
                    sync.unlock();
                }
            }
        };
    }
    
    /**
     * Probes at most MAX_CHANNELS slots, starting just after the last one assigned, so ids are
     * reused only after the table wraps. With slot_index at -1 the first channel gets 0. A full
     * table throws with size unchanged.
     */
    public void addChannel(RemoteChannel channel) throws IOException {
        sync.lock();int i=0;
        try{
            for(;i<MAX_CHANNELS;i++) {
                slot_index=(slot_index+1) % MAX_CHANNELS;
                if(slots[slot_index]==null) {
                    break;
                }
            }
            if(slots[slot_index] != null) {
                throw new IOException("no free slot.");
            }
            size ++;
            slots[slot_index] = channel;
            channel.channelId=slot_index;
            
            // Each channel beyond the first raises the using count, and removeChannel lowers it
            // while at least one channel remains, so the count stays one less than the number of
            // channels.
            if(size>1) {
                conn.idleTimeout.enterUsing();//if channels not null,no timeout checking.
            }            
        }finally {
        	sync.unlock();
        }
    }
    /**
     * Returns null unless the slot's channel is paired with exactly remoteId.
     */
    public RemoteChannel getChannel(int channelId, int remoteId) {
        RemoteChannel channel = getChannel(channelId);
        if(channel !=null && channel.remoteChannelId == remoteId)
            return channel;
        return null;
    }    
    /**
     * Out-of-range ids are logged and return null without locking.
     */
    public RemoteChannel getChannel(int channlId) {
        if(channlId>=MIN_CHANNEL_ID && channlId<= MAX_CHANNEL_ID) {
            sync.lock();
            try{
                return slots[channlId];
            }finally {
                sync.unlock();
            }
        }
        logger.error("invalid channel id "+channlId,null);
        return null;
    }
    
    /**
     * Clears the slot only if it still holds this exact channel; a different occupant is warned
     * about and left in place, and the method returns false.
     */
    public boolean removeChannel(RemoteChannel channel) {
        sync.lock();
        try{
            assert(channel.channelId >=0 && channel.channelId <= MAX_CHANNEL_ID);
            if(slots[channel.channelId] != channel) {
                if(slots[channel.channelId] != null) {
                    logger.warn("channel("+channel.channelId+") exists,but not same.");
                }
                return false;
            }
            slots[channel.channelId] = null;
            size --;
            if(size >0) {
                conn.idleTimeout.leaveUsing();                
            }
            return true;
        }finally {
            sync.unlock();
        }
        
    }
}
