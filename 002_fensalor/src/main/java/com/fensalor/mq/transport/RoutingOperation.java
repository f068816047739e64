/*
 * Base for protocol units sent toward a named destination, carrying the ids of the hops already
 * passed through; addHop appends an id and containsHop checks for one. On the wire the destination
 * is followed by a 16-bit hop count and then the hop ids.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

/**
 * 消息操作基类，主要用来描述操作的目标队列，以及设置对应序列化和反序列化的方法
 */
public abstract class RoutingOperation extends ProtocolUnit {

    private String destination;

    private String[] hopList;

    /**
     * Leaves the hop list null until readRequest fills it.
     */
    protected RoutingOperation() {
    }

    protected RoutingOperation(String destination) {
        this.destination = destination;
        hopList = new String[0];
    }

    protected RoutingOperation(RoutingOperation op) {
        destination = op.destination;
        // The copy shares the hop array, but addHop swaps in a new array, so hops added later to
        // one operation do not appear in the other.
        hopList = op.hopList;
    }

    public String getDestination() {
        return destination;
    }

    public String[] getHopList() {
        return hopList;
    }

    public void setHopList(String[] hops) {
        hopList = hops;
    }

    public void addHop(String id) {
        // Each call copies into an array one longer: hops [a, b] plus c gives a new array [a, b,
        // c].
        String[] newHopList = new String[hopList.length + 1];
        System.arraycopy(hopList, 0, newHopList, 0, hopList.length);
        newHopList[hopList.length] = id;
        hopList = newHopList;
    }

    public boolean containsHop(String id) {
        for (int i = 0; i < hopList.length; i++) {
            if (hopList[i].equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void writeRequest(DataByteArrayOutputStream stream) throws IOException {
        stream.writeUTF(destination);
        stream.writeShort(hopList.length);
        for (int i = 0; i < hopList.length; i++) {
            stream.writeUTF(hopList[i]);
        }
    }

    @Override
    protected void readRequest(DataByteArrayInputStream stream) throws IOException {
        destination = stream.readUTF();
        // The count was written with writeShort and is read back unsigned, so it ranges from 0 to
        // 65535.
        int cnt = stream.readUnsignedShort();
        hopList = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            hopList[i] = stream.readUTF();
        }
    }
}
