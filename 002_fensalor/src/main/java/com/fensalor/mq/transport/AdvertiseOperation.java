/*
 * Protocol unit that carries one target queue reference and serializes it as two UTF strings,
 * local name then router name.
 */
package com.fensalor.mq.transport;

import com.fensalor.mq.queue.DestinationRef;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

/**
 * 消息操作基类，主要用来描述操作的作用队列，以及设置对应序列化和反序列化的方法
 */
public abstract class AdvertiseOperation extends ProtocolUnit {

    private DestinationRef queue;


    /**
     * Leaves the queue null until readRequest fills it.
     */
    protected AdvertiseOperation() {
    }

    public AdvertiseOperation(DestinationRef queue) {
        this.queue = queue;
    }

    public DestinationRef getQueue() {
        return queue;
    }

    @Override
    protected void writeRequest(DataByteArrayOutputStream stream) throws IOException {
        stream.writeUTF(queue.getLocalName());
        stream.writeUTF(queue.getRouterName());
    }

    @Override
    protected void readRequest(DataByteArrayInputStream stream) throws IOException {
        // The sender's local name is read back as the remote name of the new reference, so the
        // write and read orders must stay matched.
        String remoteName = stream.readUTF();
        String routerName = stream.readUTF();
        queue = new DestinationRef(remoteName, routerName, false);
    }


}
