/*
 * Composite accepter that offers each incoming channel to its accepters in insertion order. It
 * returns the first non-null processor, or null if none accepts. The concurrent queue lets
 * accepters be added or removed while channels are being accepted.
 */
package com.fensalor.mq.remote;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChannelAccepters implements IChannelAccepter, Iterable<IChannelAccepter> {
    protected final ConcurrentLinkedQueue<IChannelAccepter> accepterList =
        new ConcurrentLinkedQueue<IChannelAccepter>();

    public void addAccepter(IChannelAccepter accepter) {
        // Checked only when assertions are enabled. It keeps the composite out of its own list,
        // which would make acceptChannel recurse forever.
        assert accepter != null && accepter != this;
        this.accepterList.add(accepter);
    }

    public void removeAccepter(IChannelAccepter accepter) {
        this.accepterList.remove(accepter);
    }

    @Override
    public Iterator<IChannelAccepter> iterator() {
        return this.accepterList.iterator();
    }

    public int size() {
        return this.accepterList.size();
    }

    @Override
    public IChannelProcessor acceptChannel(ChannelConnection conn,
            String desc, Properties props)
        throws IOException
    {
        for (IChannelAccepter accepter : this) {
            IChannelProcessor processor = accepter.acceptChannel(conn, desc, props);
            if (processor != null)
                return processor;
        }
        return null;
    }
}
