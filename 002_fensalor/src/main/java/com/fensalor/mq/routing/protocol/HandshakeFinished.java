/*
 * Carries one byte array of hashes in both directions: the request sends it, and the reply sends
 * an array back in the same slot.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class HandshakeFinished extends ProtocolUnit {

  /**
   * Create HandshakeFinished.
   */
  HandshakeFinished() {
    /* empty */
  }

  /**
   * Create HandshakeFinished.
   */
  public HandshakeFinished(byte[] hashes) {
    this.hashes = hashes;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.HANDSHAKE_FINISHED;
  }

  public byte[] getHashes() {
    return hashes;
  }

  public void setHashes(byte[] hashes) {
    this.hashes = hashes;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds) throws IOException {
    ds.writeByteArray16(hashes);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    hashes = ds.readByteArray16();
  }

  @Override
  protected void writeReply(DataByteArrayOutputStream ds) throws IOException {
    // The reply writes the current hashes field, so a responder that calls no setHashes echoes
    // back the array it received.
    ds.writeByteArray16(hashes);
  }

  @Override
  protected void readReply(DataByteArrayInputStream ds) throws IOException {
    // Reading the reply overwrites the hashes this side sent, so a caller needing both must keep a
    // reference first.
    hashes = ds.readByteArray16();
  }

  private byte[] hashes;
}
