/*
 * Receiving-side contract: reports how many messages and bytes it can still take, and decodes
 * messages from an input stream. putMessage stores a message and returns an MQCommand ack code,
 * and commitMessage finalizes a stored message by key.
 */
package com.fensalor.mq.remote.transfer;

import com.fensalor.mq.remote.util.IDataInput;
import com.fensalor.mq.remote.util.IStateSource;

import java.io.IOException;

public interface IMQMessageTarget extends IStateSource {

  public int getAvailableCount();

  public long getAvailableSize();

  public boolean isClosed();

  public boolean isWritable();

  /**
   * @return see MQCommand.ACK_OK
   */
  public int putMessage(MQMessage msg) throws IOException;

  public void commitMessage(MQMessageKey msgKey) throws IOException;

  public MQMessage readMessage(IDataInput in) throws IOException;

}
