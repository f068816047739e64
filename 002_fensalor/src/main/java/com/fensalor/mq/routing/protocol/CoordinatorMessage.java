/*
 * Exchanges a transaction status for one Xid with a named coordinator. The two static factories
 * preset the status and whether a reply is required. The request carries xid, coordinator and
 * status, while the reply carries status alone and overwrites the field on the side that reads it.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.transaction.CoordinatorLog;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

import javax.transaction.xa.Xid;

/**
 * The message sent to a transaction coordinator.
 */
public class CoordinatorMessage extends ProtocolUnit {

  /**
   * Create RequestMessage for specified xid.
   */
  public static CoordinatorMessage createRequestMessage(Xid xid,
      String coordinator) {
    // Query form: status starts at the UNKNOW phase id and a reply is required, so the answering
    // side can put the real phase in with setStatus before its reply is written.
    CoordinatorMessage msg = new CoordinatorMessage();
    msg.xid = xid;
    msg.coordinator = coordinator;
    msg.status = CoordinatorLog.Phase.UNKNOW.id;
    msg.setReplyRequired(true);
    return msg;
  }

  /**
   * Create ForgetMessage for specified xid.
   */
  public static CoordinatorMessage createForgetMessage(Xid xid,
      String coordinator) {
    // Notification form: status is preset to the COMMITED phase id and no reply is requested.
    CoordinatorMessage msg = new CoordinatorMessage();
    msg.xid = xid;
    msg.coordinator = coordinator;
    msg.status = CoordinatorLog.Phase.COMMITED.id;
    msg.setReplyRequired(false);
    return msg;
  }

  /**
   * Create a CoordinatorMessage instance for serialization.
   */
  public CoordinatorMessage() {
    /* empty */
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.COORDINATOR_MESSAGE;
  }

  public Xid getXid() {
    return xid;
  }

  public String getCoordinator() {
    return coordinator;
  }

  public byte getStatus() {
    return status;
  }

  public void setStatus(byte status) {
    this.status = status;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds)
      throws IOException {
    // serialize the xid
    ds.writeXid(xid);
    // The order xid, coordinator, status must match readRequest exactly.
    ds.writeUTF(coordinator);
    ds.writeByte(status);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    // deserialize the xid
    xid = ds.readXid();
    coordinator = ds.readUTF();
    status = ds.readByte();
  }

  @Override
  protected void writeReply(DataByteArrayOutputStream ds) throws IOException {
    ds.writeByte(status);
  }

  @Override
  protected void readReply(DataByteArrayInputStream ds) throws IOException {
    // Replaces whatever status the request carried with the value sent back.
    status = ds.readByte();
  }

  private Xid xid;

  private String coordinator;

  private byte status;
}
