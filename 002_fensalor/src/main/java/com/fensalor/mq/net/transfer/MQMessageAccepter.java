/*
 * Receiving end of a transfer channel over a network connection. It feeds incoming messages to a
 * local target and ties the target's checker and listener to the channel's lifetime. The source
 * name comes from the "source" context property and is used only in logging, stats and getTarget.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.logging.Logger;
import com.fensalor.mq.net.conn.NetConnection;
import com.fensalor.mq.net.stats.MQMessageAccepterStats;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.transfer.MQMessageReceiver;

import java.util.Properties;

public class MQMessageAccepter extends MQMessageReceiver {
    private final NetConnection conn;
    private final static Logger log = Logger.getLogger("AMQ.Rcv.Channel");
    private final String source;
    private AbstractMQMessageTarget target;

    public MQMessageAccepter(AbstractMQMessageTarget target, NetConnection conn, Properties context) {
        super(target);
        this.conn = conn;
        this.source = context.getProperty("source");
        this.target = target;
    }

    @Override
    public void close() {
        // Detaching from the connection and stopping the checker happen on every call. Once closed
        // is set, the rest is skipped, so super.close and target.close run only while closed is
        // still false.
        conn.removeMQMessageProcesser(this);
        target.stopChecker();
        if (this.closed.get()) {
            return;
        }
        super.close();
        target.close();
        log.info("Channel closed." + this.toString());
    }

    @Override
    public void onChannelConnected(RemoteChannel channel) {
        log.info("Channel created." + this.toString());
        super.onChannelConnected(channel);
    }

    @Override
    public String toString() {
        return conn.toString() + " | " + new StringBuilder("[source:name=").append(source).append(" , target=").append(target.toString()).append("]").toString();
    }

    public void startCheck() {
        target.startChecker();
    }

    /**
     * Returns the source name taken from the context, not the local target.
     */
    public String getTarget() {
        return source;
    }

    public MQMessageAccepterStats getStats() {
        // Built fresh on each call from the current counters and closed flag.
        return new MQMessageAccepterStats(target.getName(), source, this.closed.get(), this.getLastAvailableCount(), this.getLastAvailableSize(), this.getUnCommitCount());
    }
}
