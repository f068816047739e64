/*
 * Sending end of a transfer channel. It pulls messages from an MQMessageSource and pushes them
 * over a network connection, with limits on unacknowledged messages taken from the source. Closing
 * detaches it from the connection and stops the source's checker. A failed acknowledgement settles
 * the message through the source's error path and then closes the channel.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.logging.Logger;
import com.fensalor.mq.net.conn.NetConnection;
import com.fensalor.mq.net.stats.MQMessageDispatcherStats;
import com.fensalor.mq.remote.RemoteChannel;
import com.fensalor.mq.remote.transfer.MQMessageRecord;
import com.fensalor.mq.remote.transfer.MQMessageSender;

import java.io.IOException;

public class MQMessageDispatcher extends MQMessageSender {
    private final NetConnection conn;
    private final static Logger log = Logger.getLogger("AMQ.Snd.Channel");
    private MQMessageSource source;

    public MQMessageDispatcher(MQMessageSource source, NetConnection conn) throws IOException {
        super(source);
        // Copies the remote queue's limits into the inherited fields once, when the dispatcher is
        // built; later configuration changes do not reach this dispatcher.
        this.maxUnAckCount = source.getMaxUnAckCount();
        this.maxUnAckSize = source.getMaxUnAckSize();
        this.conn = conn;
        this.source = source;
    }

    @Override
    public void close() {
        // Detaching and stopping the checker run on every call; the log line and super.close run
        // only while closed is still false.
        conn.removeMQMessageProcesser(this);
        source.stopChecker();
        if (this.closed.get()) {
            return;
        }
        super.close();
        log.info("Channel closed." + this.toString());
    }

    @Override
    public String toString() {
        return conn.toString() + " | " + source.toString();
    }

    @Override
    public void onChannelConnected(RemoteChannel channel) {
        log.info("Channel created." + this.toString());
        super.onChannelConnected(channel);
    }

    public void startChecker() {
        source.startChecker();
    }

    public MQMessageSource getMQMessageSource() {
        return source;
    }

    public MQMessageDispatcherStats getStats() {
        return new MQMessageDispatcherStats(source.getName(), source.getTargetName(), this.closed.get(),
                source.getDestType(), this.getUnAckCount(), this.getUnAckSize(), maxUnAckCount, maxUnAckSize,
                this.getTargetAvailableCount(), this.getTargetAvailableSize());
    }

    protected void processAckError(MQMessageRecord r, String err) throws IOException {
        // With a non-null error text, the source sends an exception report and then commits or
        // rolls back according to the server's discard setting. The close that follows means one
        // failed ack ends the channel.
        this.source.recoverMessage(r.msgKey, err);
        log.warning(this.toString() + " , Message ack failed." + "[" + err + "]");
        this.close();
    }
}
