/*
 * Runs the control protocol on channel 0 of a ChannelConnection, pairing local channel slots with
 * the peer's. Opening takes three steps. First, createChannel sends CREATE_CHANNEL with the new
 * local id. The peer's onCreateChannel then asks the connection's accepter for a processor,
 * allocates a slot, replies ACCEPT_CHANNEL and pairs its side. Finally, onAcceptChannel pairs the
 * requester and confirms with CONNECT_CHANNEL, which the peer checks in onConnectChannel.
 * closeChannel frees a slot and sends CLOSE_CHANNEL, which marks the peer's channel as
 * peer-closed. PING requests are echoed, and losing or failing the manager channel closes the
 * whole connection.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;

import java.io.IOException;
import java.util.Properties;

public class ChannelManager implements IChannelProcessor {
    final static boolean DEBUG=false; 
    private static final Logger logger=Env.env.getLogger(ChannelManager.class);
    public static final String PROTO_NAME="ChannelConnectionManager";
    
    public static final int CREATE_CHANNEL=0x01;
    public static final int CONNECT_CHANNEL=0x02;
    public static final int ACCEPT_CHANNEL=0x03;
    public static final int CLOSE_CHANNEL=0x04;    
    public static final int PING=0x9;    
    final ChannelConnection conn;
    /**
     * Set by initialize; every command this class sends goes through it, so it must be set before
     * any channel is created or closed.
     */
    RemoteChannel managerChannel;
    
    ChannelManager(ChannelConnection conn) {
        this.conn=conn;
    }
    
    public String getProtocolName() {
        return PROTO_NAME;
    }

    public void onChannelClosed(RemoteChannel channel) {
        if(!conn.isClosed()) {
            if(logger.isDebugEnabled()) {
                logger.debug("manager channel closed,but connection not closed.");
            }
            conn.close("manager channel closed.");
        }
    }

    public void initialize(RemoteChannel channel) {
        managerChannel=channel;
    }

    public void onChannelConnected(RemoteChannel channel) {
    	
    }

    public void onChannelError(RemoteChannel channel, Throwable err) {
        logger.ioErr(err);
        if(!conn.isClosed()) {
            conn.close(String.valueOf(err));
        }
    }

    public void processCommand(RemoteChannel channel, Command cmd) throws IOException {
        // Codes other than the four channel-lifecycle commands, including PING when sent as a
        // plain command, go to processExtraCommand, which a subclass can override.
        switch(cmd.getCommand()) {            
            case CREATE_CHANNEL:
                onCreateChannel(cmd);
            break;
            case CONNECT_CHANNEL:
                onConnectChannel(cmd);
            break;
            case ACCEPT_CHANNEL:
                onAcceptChannel(cmd);
            break;
            case CLOSE_CHANNEL:
                onCloseChannel(cmd);
            break;
            default:
                processExtraCommand(cmd);
        }
    }
    
    protected void processExtraCommand(Command cmd) throws IOException {
        logger.error("unknown command "+cmd.getCommand(), null);
    }
    /**
     * Fields arrive as the sender's own id, then its remote id. The sender's remote id is
     * therefore the local slot here, and the sender's id must match that channel's
     * remoteChannelId; otherwise the command is ignored.
     */
    private void onCloseChannel(Command cmd) throws IOException { 
    	int channelId = cmd.readInt() ; //ChannelId
        int remoteChannelId = cmd.readInt() ; //RemoteChannelId
        RemoteChannel channel= conn.channels.getChannel(remoteChannelId, channelId);
        if(channel!=null) {
        	channel.peerClosed();
        }
    }
    
    
    private void sendCloseChannel(RemoteChannel channel) {
    	sendCloseChannel(channel.channelId, channel.remoteChannelId);
    }
    
    /**
     * Failures are only logged, so closing a channel never fails because the notice could not be
     * sent.
     */
    private void sendCloseChannel(int channelId,int remoteChannelId) {
    	try {
            CommandBuilder cmd = managerChannel.createCommand(CLOSE_CHANNEL);
            cmd.writeInt(channelId);
            cmd.writeInt(remoteChannelId);
            managerChannel.sendCommand(cmd) ;
    	} catch (Exception e) {
    		logger.ioErr(e);
    	}
    }
    
    /**
     * The sender's second field is this side's slot. The command is ignored if the slot is empty
     * or paired with a different peer id; otherwise outputReady is signalled on the channel.
     */
    private void onConnectChannel(Command cmd) throws IOException {
        int channelId=cmd.readInt(); //ChannelId
        int remoteChannelId=cmd.readInt() ; //RemoteChannelId
        RemoteChannel channel=conn.channels.getChannel(remoteChannelId);
        if(channel==null) {
            logger.debug("channel "+remoteChannelId+" not exists when connnect accepted channel.");
            return;
        }
        if(channel.remoteChannelId!=channelId) {
            logger.error("channel "+remoteChannelId+" remoteid "+channelId+" != "+channel.remoteChannelId, null);
            return;
        }
        channel.outputReady();
    }
    
    /**
     * Fields are read in the order onCreateChannel writes them: requester id, error text (null on
     * success), then peer id (-1 on failure). An error is reported to the channel's processor and
     * the channel is closed.
     */
    private void onAcceptChannel(Command cmd) throws IOException {
        int remoteChannelId=cmd.readInt();//RemoteChannelId        
        RemoteChannel channel=conn.channels.getChannel(remoteChannelId);        
        String errm=cmd.readString();
        int connectedChannelId=cmd.readInt();
        if(channel==null) {
            logger.debug("channel "+remoteChannelId+" not exists when accept channel.");
            return;
        }
        if(errm!=null) {
            channel.processor.onChannelError(channel,new IOException("connect failed. "+errm));
            channel.close(errm);
            return;
        }
        // A repeated accept with the same peer id is ignored; a different id falls through and
        // re-pairs the channel.
        if(channel.isConnected()) {
            logger.debug("channel "+remoteChannelId+" already connected when accept channel.");
            if(channel.remoteChannelId==connectedChannelId)
                return;
        }
        channel.connect(connectedChannelId);
        // Carries this side's id, then the peer's, matching the order onConnectChannel reads.
        CommandBuilder cmd1=managerChannel.createCommand(CONNECT_CHANNEL);
        cmd1.writeInt(channel.channelId);
        cmd1.writeInt(connectedChannelId);
        managerChannel.sendCommand(cmd1);
        channel.outputReady();//notify channel connected.
    }

    /**
     * Any exception, including a missing accepter, becomes the reply's error text, and a null
     * processor means no protocol matched. The reply is sent before the local channel is closed or
     * paired with the requester's id.
     */
    private void onCreateChannel(Command cmd) throws IOException {
        int remoteChannelId=cmd.readInt();// RemoteChannelId
        String protoName=cmd.readString(); //Protocol Name
        Properties props=cmd.readProperties();//init properties
        String errm=null;
        RemoteChannel channel=null;
        try {
            if(conn.accepter==null) {
                throw new IOException("no channel accepter exists,can't accept chanel.");
            }
            IChannelProcessor processor=conn.accepter.acceptChannel(conn, protoName, props);
            if(processor!=null) {
                channel=new RemoteChannel(conn,processor,2);
                conn.channels.addChannel(channel);
                channel.initialize();
            }            
        } catch(Exception e) {
            errm=String.valueOf(e);
        }
        if(errm==null && channel==null) {
            errm="can't create channel,no accepter matched.";
        }
        CommandBuilder cmd1=managerChannel.createCommand(ACCEPT_CHANNEL);
        cmd1.writeInt(remoteChannelId); //RemoteChannelId
        cmd1.writeString(errm); //Err Message
        cmd1.writeInt(channel==null?-1:channel.channelId); //ChannelId
        managerChannel.sendCommand(cmd1);
        if(errm!=null) {
            // An error with a channel present means initialize threw after the slot was taken;
            // that channel is closed.
            if(channel!=null) channel.close();
        }else {  
        	assert(channel!=null);
            channel.connect(remoteChannelId);
        }
    }
    
    RequestFuture ping(String data, long timeout, IRequestCallback callback) throws IOException {
        // Sent as a request on the manager channel; the peer's processRequest writes the same
        // string back as the result.
        CommandBuilder cmd=managerChannel.createRequest(PING);
        cmd.writeString(data);
        return managerChannel.sendRequest(cmd, timeout, callback);
    }

    public boolean processRequest(RemoteChannel channel,Command cmd, CommandBuilder result) throws IOException {
        switch(cmd.getCommand()) {
            case PING:
                result.writeString(cmd.readString());
            break;    
            default:
                return false;
        }
        return true;
    }

    /**
     * Allocates and initializes the local channel before announcing it, so its id is known for
     * CREATE_CHANNEL. If sending fails, the slot is released and the channel closed before the
     * error is rethrown.
     */
    RemoteChannel createChannel(IChannelProcessor processor,Properties props) throws IOException {
        RemoteChannel channel= new RemoteChannel(conn,processor,1);
        conn.channels.addChannel(channel);
        channel.initialize();
        try {
            createChannel(channel,props);
        }catch (IOException e) {
            conn.channels.removeChannel(channel);
            channel.close();
            throw e;
        }
        return channel;
    }
    void createChannel(RemoteChannel channel,Properties props) throws IOException {
        CommandBuilder cmd=managerChannel.createCommand(CREATE_CHANNEL);
        cmd.writeInt(channel.channelId); //ChannelId
        cmd.writeString(channel.getProtocolName()); //Protocol
        cmd.writeProperties(props); //Init properties.
        managerChannel.sendCommand(cmd);
    }
    
    void closeChannel(RemoteChannel channel) {
        // Channel 0 is never released here. A close notice is sent only for a channel with a
        // positive remote id that is connected, not already peer-closed, and on an open
        // connection; a channel marked peer-closed sends nothing back.
        if(channel==managerChannel) return;
        conn.channels.removeChannel(channel);        	
        try {
        	if(channel.remoteChannelId>0 && channel.isConnected() && !channel.isPeerClosed() && !conn.isClosed()) {
	            sendCloseChannel(channel);
        	}
        }catch(Exception e) {
        	logger.ioErr(e);
        }
    }
}
