/*
 * Holds a route between routers as an ordered hop list, destination first and source last, plus a
 * semicolon-joined key made from the same hops. addHop updates both under the object's lock so
 * they stay in step, and the getters take that lock too. writeContent and readContent move the
 * hops over a stream as a 16-bit count followed by one UTF string per hop.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public class RouteInfoImpl implements Serializable, RouteInfo {
    private static final long serialVersionUID = 7898029440017404350L;
    private final List<String> hopList = Utils.newList(); // 跳点列表从目的到源
    private final StringBuilder key = new StringBuilder(); // hopList组成的键值

    public RouteInfoImpl() {
    }

    public RouteInfoImpl(String source, String destination) {
        // The destination is added first so it sits at index 0; source A and destination C give
        // hops [C, A] and key "C;A;".
        addHop(destination);
        addHop(source);
    }

    @Override
    public String getKey() {
        synchronized (this) {
            return key.toString();
        }
    }

    @Override
    public void addHop(String hopName) {
        synchronized (this) {
            hopList.add(hopName);
            key.append(hopName).append(";");
        }
    }

    @Override
    public String getSource() {
        synchronized (this) {
            return hopList.get(hopList.size() - 1);
        }
    }

    @Override
    public String getNextHop() {
        synchronized (this) {
            // Needs at least two hops: with [C, B, A] it returns B.
            return hopList.get(hopList.size() - 2);
        }
    }

    @Override
    public String getDestination() {
        synchronized (this) {
            return hopList.get(0);
        }
    }

    @Override
    public boolean containsHop(String hopName) {
        synchronized (this) {
            return hopList.contains(hopName);
        }
    }

    @Override
    public int getHopCount() {
        synchronized (this) {
            return hopList.size() - 1;
        }
    }

    public void writeContent(OutputStream os) throws IOException {
        IOHelper.write16bit(os, hopList.size());
        for (int i = 0; i < hopList.size(); i++) {
            IOHelper.writeUTF(os, hopList.get(i));
        }
    }

    /**
     * Hops are appended after any already held, so call this on a fresh instance; addHop rebuilds
     * the key as it goes.
     */
    public RouteInfoImpl readContent(DataByteArrayInputStream is) throws IOException {
        final short size = is.readShort();
        for (int i = 0; i < size; i++) {
            addHop(is.readUTF());
        }
        return this;
    }

    // return Integer.MAX value if not found
    public int getHopCount(String nodeName) {
        synchronized (this) {
            int index = hopList.indexOf(nodeName);
            // In [C, B, A], "A" gives 0, "B" gives 1 and "C" gives 2.
            if (index < 0)
                return Integer.MAX_VALUE;
            else
                return hopList.size() - index - 1;
        }
    }

    public String toString() {
        return getKey();
    }
}
