/*
 * Forwards a WireMessage between routers. writeRequest serializes the message to bytes, gzips them
 * when enabled and large enough, and adds an optional checksum. readRequest checks that checksum,
 * unzips the bytes and rebuilds the message. The reply carries a short result after the superclass
 * reply.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.CheckSumUtils;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.mq.util.ex.MQIOException;

import java.io.IOException;

public class ForwardMessage extends ProtocolUnit {

  /**
   * Create ForwardMessage.
   */
  ForwardMessage() {
    /* empty */
  }

  /**
   * Create ForwardMessage.
   */
  public ForwardMessage(WireMessage message,
      boolean compress,
      int compressThreshold,
      String checkSumAlg) {
    // compress and compressThreshold are sender settings only and are never written, so the
    // receiver learns just the compressed flag.
    this.compress = compress;
    this.compressThreshold = compressThreshold;
    this.checkSumAlg = checkSumAlg;
    this.message = message;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.FORWARD_MESSAGE;
  }

  public WireMessage getMessage() {
    return message;
  }

  public int getResult() {
    return result;
  }

  public void setResult(int result) {
    this.result = result;
  }

  @Override
  protected void writeReply(DataByteArrayOutputStream ds) throws IOException {
    super.writeReply(ds);
    ds.writeShort(result);
  }

  @Override
  protected void readReply(DataByteArrayInputStream ds) throws IOException {
    super.readReply(ds);
    result = ds.readShort();
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds) throws IOException {
    super.writeRequest(ds);
    Exception ex = null;
    int args_size = message.getMessageSize();
    // The threshold is strict: with threshold 1024 and compress true, a 1024-byte message goes
    // uncompressed and a 1025-byte one is gzipped.
    if (compress && args_size > compressThreshold) {
      compressed = true;
    } else {
      compressed = false;
    }
    DataByteArrayOutputStream data = new DataByteArrayOutputStream(args_size);
    message.writeContent(data);
    byte[] args_buf = data.toByteArray();
    if (compressed) {
      args_buf = IOUtils.compressWithGzip(args_buf);
    }
    try {
      // The checksum covers the bytes after compression, so the receiver can validate them before
      // decompressing. With a null or empty algorithm name no checksum is computed.
      if (!StringUtils.isEmpty(checkSumAlg)) {
        checkSum = CheckSumUtils.checkSum(checkSumAlg, args_buf);
      }
    } catch (Exception e) {
      throw new MQIOException("Check Sum error:" + checkSumAlg, e);
    }
    // Layout is compressed flag, algorithm name, checksum, then the body via writeByteArray32, and
    // readRequest reads them in the same order.
    ds.writeBoolean(compressed);
    ds.writeUTF(checkSumAlg);
    ds.writeUTF(checkSum);
    ds.writeByteArray32(args_buf);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    super.readRequest(ds);
    compressed = ds.readBoolean();
    checkSumAlg = ds.readUTF();
    checkSum = ds.readUTF();
    byte[] args_buf = ds.readByteArray32();
    try {
      if (!StringUtils.isEmpty(checkSumAlg)) {
        // Validation runs on the received bytes before decompression, mirroring the sender, and
        // any failure is rethrown as MQIOException.
        CheckSumUtils.validateCheckSum(checkSumAlg, checkSum, args_buf);
      }
    } catch (Exception e) {
      throw new MQIOException("Validate checksum failed.", e);
    }
    if (compressed) {
      args_buf = IOUtils.decompressWithGzip(args_buf);
    }
    DataByteArrayInputStream args_in = new DataByteArrayInputStream(args_buf);
    // The message is parsed from its own stream over the body bytes, kept apart from the outer
    // stream ds.
    message = new WireMessage().readContent(args_in);
  }

  private boolean compress;

  private int compressThreshold;

  private boolean compressed;

  private String checkSumAlg;

  private String checkSum;

  private WireMessage message;

  private int result;
}
