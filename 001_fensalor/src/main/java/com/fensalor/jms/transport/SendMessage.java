/*
 * Sends a message to a destination within an optional Xid. After sessionId, the request writes the
 * Xid, the destination address and checkSumAlg, then the checksum and body through
 * writeWireMessage. Only the destination's address string travels, so the receiving side holds
 * destinationId and no Destination object. checkSum holds the value computed on write or read on
 * receipt.
 */
package com.fensalor.jms.transport;

import com.fensalor.jms.destination.DestinationImpl;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.jms.Destination;
import javax.transaction.xa.Xid;

public class SendMessage extends SessionOperation {
  private WireMessage message;
  private Xid xid;
  private String destinationId;
  private String checkSumAlg;
  private String checkSum;
  
  SendMessage() {
    // nop
  }

  /**
   * Destination must be a DestinationImpl or the cast fails. checkSumAlg is stored for writeRequest.
   */
  public SendMessage(int sessionId, Destination destination, WireMessage message, Xid xid, String checkSumAlg) {
    super(sessionId);
    this.message = message;
    this.xid = xid;
    this.destinationId = ((DestinationImpl)destination).getAddress();
    this.checkSumAlg = checkSumAlg;
  }
  
  public int getType() {
    return SEND_MESSAGE;
  }

  public String getDestinationId() {
    return destinationId;
  }

  public WireMessage getMessage() {
    return message;
  }

  public Xid getXid() {
    return xid;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream) throws IOException {
    super.writeRequest(ostream);
    ostream.writeXid(xid);
    ostream.writeUTF(destinationId);
    // Written before the body because readRequest needs it to choose how readWireMessage parses
    // what follows.
    ostream.writeUTF(checkSumAlg);
    checkSum=writeWireMessage(message,checkSumAlg,ostream);
  }

  protected void readRequest(DataByteArrayInputStream istream) throws IOException {
    super.readRequest(istream);
    xid = istream.readXid();
    destinationId = istream.readUTF();
    checkSumAlg = istream.readUTF();
    // The checksum string precedes the body even without an algorithm, matching writeWireMessage.
    checkSum=istream.readUTF();
    message=readWireMessage(checkSumAlg, checkSum, istream);
  }
}
