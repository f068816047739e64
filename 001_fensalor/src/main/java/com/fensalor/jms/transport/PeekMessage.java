/*
 * Asks a browser for its next message: the request adds browserId and the reset flag after
 * sessionId. The reply carries a presence byte, followed when it is 1 by the raw WireMessage
 * content. Unlike ReceiveMessage, this reply carries no checksum.
 */
package com.fensalor.jms.transport;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class PeekMessage extends MessageDeserializer {
  private int browserId;
  private boolean reset;

  public PeekMessage() {
    // nop
  }

  public PeekMessage(int sessionId, int browserId, boolean reset) {
    super(sessionId);
    this.browserId = browserId;
    this.reset = reset;
  }

  public int getType() {
    return PEEK_MESSAGE;
  }

  public int getBrowserId() {
    return browserId;
  }

  public boolean getReset() {
    return reset;
  }

  protected void writeRequest(DataByteArrayOutputStream ostream)
      throws IOException {
    super.writeRequest(ostream);
    ostream.writeInt(browserId);
    ostream.writeBoolean(reset);
  }

  protected void readRequest(DataByteArrayInputStream istream)
      throws IOException {
    super.readRequest(istream);
    browserId = istream.readInt();
    reset = istream.readBoolean();
  }

  protected void writeReply(DataByteArrayOutputStream ostream)
      throws IOException {
    super.writeReply(ostream);
    if (hasSetupMessage()) {
      ostream.writeByte(1);
      writeToMessage(ostream);
    } else {
      ostream.writeByte(0);
    }
  }

  protected void readReply(DataByteArrayInputStream istream) throws IOException {
    super.readReply(istream);
    // Any non-zero byte counts as present; a 0 leaves message unset, so hasSetupMessage stays
    // false and getMessage returns null.
    if (istream.readUnsignedByte() != 0) {
      setMessage(new WireMessage().readContent(istream));
    }
  }

}
