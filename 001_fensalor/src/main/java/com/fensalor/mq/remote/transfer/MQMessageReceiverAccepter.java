/*
 * Creates a receiver for each incoming channel whose protocol name matches the sender's, and
 * returns null for any other protocol. A subclass supplies the target, and a null target is
 * reported as an IOException.
 */
package com.fensalor.mq.remote.transfer;

import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.IChannelAccepter;
import com.fensalor.mq.remote.IChannelProcessor;

import java.io.IOException;
import java.util.Properties;

public abstract class MQMessageReceiverAccepter implements IChannelAccepter {

  @Override
  public IChannelProcessor acceptChannel(ChannelConnection connection, String protoName,
      Properties properties) throws IOException {
    if (protoName == null || !protoName.equals(MQMessageSender.PROTO_NAME)) {
      return null;
    }
    IMQMessageTarget target = acceptRemoteSender(connection, properties);
    if (target == null) {
      throw new IOException("target not available.");
    }
    IChannelProcessor ret = new MQMessageReceiver(target);
    return ret;
  }

  protected abstract IMQMessageTarget acceptRemoteSender(ChannelConnection connection,
      Properties properties) throws IOException;
}
