/*
 * ReceiveMessage request that also carries a selector string, written after every ReceiveMessage
 * field and read back in the same place; the reply layout is inherited unchanged. getType reports
 * RECEIVE_MESSAGE_WITH_SELECTOR, which JMSProtocolFactory maps back to this class.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

public class ReceiveMessageWithSelector extends ReceiveMessage{
  private String selector;
  
  /**
   * @return the selector
   */
  public String getSelector()
  {
    return selector;
  }

  public ReceiveMessageWithSelector() {
    // nop
  }

  public ReceiveMessageWithSelector(int sessionId, int consumerId, long timeout, Xid xid,
      boolean listenning, String checkSumAlg, String selector) {
    super(sessionId, consumerId, timeout, xid, listenning, checkSumAlg);
    this.selector=selector;
  }
  
  @Override
  public int getType() {
    return RECEIVE_MESSAGE_WITH_SELECTOR;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ostream)
      throws IOException {
    super.writeRequest(ostream);
    // Must stay last: readRequest reads it only after super.readRequest has consumed the inherited
    // fields.
    ostream.writeUTF(selector);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream istream)
      throws IOException {
    super.readRequest(istream);
    selector=istream.readUTF();
  }
}
