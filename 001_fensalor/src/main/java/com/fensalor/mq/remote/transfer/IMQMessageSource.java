/*
 * Sending-side contract for messages. It hands out the next message and writes it to an output
 * stream. Once the outcome is known, the message is either acknowledged by key or recovered,
 * optionally with a reason string. Open, closed and readable state is queried here, and state
 * notification is inherited from IStateSource.
 */
package com.fensalor.mq.remote.transfer;

import com.fensalor.mq.remote.util.IDataOutput;
import com.fensalor.mq.remote.util.IStateSource;

import java.io.IOException;

public interface IMQMessageSource extends IStateSource {

  public boolean isClosed();

  public boolean isReadable();

  public MQMessage getMessage() throws IOException;

  public void ackMessage(MQMessageKey msgKey) throws IOException;

  public void recoverMessage(MQMessageKey msgKey) throws IOException;

  public void recoverMessage(MQMessageKey msgKey, String rollbackMsgReason) throws IOException;

  public void writeMessage(IDataOutput out, MQMessage msg) throws IOException;

}
