/*
 * Negotiates a router-to-router link. The request carries the client router name, a client random
 * array, the client's secure-transport flag, its source IP and port, and the compress flag,
 * threshold and checksum algorithm, the same three settings ForwardMessage's constructor takes.
 * The reply carries the server router name, server random, exchange keys, the server's
 * secure-transport flag and a destination IP and port. Client values come from the public
 * constructor plus setters, and the reply values are put in through setters before writeReply
 * runs.
 */
package com.fensalor.mq.routing.protocol;

import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class Handshake extends ProtocolUnit {

  /**
   * Create Handshake.
   */
  Handshake() {
    /* empty */
  }

  /**
   * Create Handshake.
   */
  public Handshake(String clientRouter,
      byte[] clientRandom,
      boolean clientSecureTransport) {
    this.clientRouter = clientRouter;
    this.clientRandom = clientRandom;
    this.clientSecureTransport = clientSecureTransport;
  }

  /**
   * The checksum algorithm, compress flag and threshold have setters but are not constructor
   * parameters, so the sender has to set them before writeRequest.
   */
  public String getCheckSumAlg() {
    return checkSumAlg;
  }

  public void setCheckSumAlg(String checkSumAlg) {
    this.checkSumAlg = checkSumAlg;
  }

  public boolean isCompress() {
    return compress;
  }

  public void setCompress(boolean compress) {
    this.compress = compress;
  }

  public int getCompressThreshold() {
    return compressThreshold;
  }

  public void setCompressThreshold(int compressThreshold) {
    this.compressThreshold = compressThreshold;
  }

  @Override
  public int getType() {
    return RoutingProtocolFactory.HANDSHAKE;
  }

  public String getClientRouter() {
    return clientRouter;
  }

  public byte[] getClientRandom() {
    return clientRandom;
  }

  public boolean isClientSecureTransport() {
    return clientSecureTransport;
  }

  public String getServerRouter() {
    return serverRouter;
  }

  public void setServerRouter(String serverRouter) {
    this.serverRouter = serverRouter;
  }

  public byte[] getServerRandom() {
    return serverRandom;
  }

  public void setServerRandom(byte[] serverRandom) {
    this.serverRandom = serverRandom;
  }

  public byte[] getExchangeKeys() {
    return exchangeKeys;
  }

  public void setExchangeKeys(byte[] exchangeKeys) {
    this.exchangeKeys = exchangeKeys;
  }

  public boolean isServerSecureTransport() {
    return serverSecureTransport;
  }

  public void setServerSecureTransport(boolean serverSecureTransport) {
    this.serverSecureTransport = serverSecureTransport;
  }

  public String getDestServerIP() {
    return destServerIP;
  }

  public void setDestServerIP(String destServerIP) {
    this.destServerIP = destServerIP;
  }

  public int getDestServerPort() {
    return destServerPort;
  }

  public void setDestServerPort(int destServerPort) {
    this.destServerPort = destServerPort;
  }

  public String getSrcServerIP() {
    return srcServerIP;
  }

  public void setSrcServerIP(String srcServerIP) {
    this.srcServerIP = srcServerIP;
  }

  public int getSrcServerPort() {
    return srcServerPort;
  }

  public void setSrcServerPort(int srcServerPort) {
    this.srcServerPort = srcServerPort;
  }

  @Override
  protected void writeRequest(DataByteArrayOutputStream ds) throws IOException {
    // Request layout, read back by readRequest in the same order: client router, client random,
    // secure flag, source IP, source port, compress flag, threshold, checksum algorithm.
    ds.writeUTF(clientRouter);
    ds.writeByteArray16(clientRandom);
    ds.writeBoolean(clientSecureTransport);
    ds.writeUTF(srcServerIP);
    ds.writeInt(srcServerPort);
    ds.writeBoolean(compress);
    ds.writeInt(compressThreshold);
    ds.writeUTF(checkSumAlg);
  }

  @Override
  protected void readRequest(DataByteArrayInputStream ds) throws IOException {
    clientRouter = ds.readUTF();
    clientRandom = ds.readByteArray16();
    clientSecureTransport = ds.readBoolean();
    srcServerIP = ds.readUTF();
    srcServerPort = ds.readInt();
    compress = ds.readBoolean();
    compressThreshold = ds.readInt();
    checkSumAlg = ds.readUTF();
  }

  @Override
  protected void writeReply(DataByteArrayOutputStream ds) throws IOException {
    // The reply repeats no request field, so the reading side keeps its request values and gains
    // the server values alongside them.
    ds.writeUTF(serverRouter);
    ds.writeByteArray16(serverRandom);
    // Both random arrays and the exchange keys use writeByteArray16, paired with readByteArray16
    // in readReply, unlike the writeByteArray32 that ForwardMessage uses for its body.
    ds.writeByteArray16(exchangeKeys);
    ds.writeBoolean(serverSecureTransport);
    ds.writeUTF(destServerIP);
    ds.writeInt(destServerPort);
  }

  @Override
  protected void readReply(DataByteArrayInputStream ds) throws IOException {
    serverRouter = ds.readUTF();
    serverRandom = ds.readByteArray16();
    exchangeKeys = ds.readByteArray16();
    serverSecureTransport = ds.readBoolean();
    destServerIP = ds.readUTF();
    destServerPort = ds.readInt();
  }

  private String clientRouter;

  private byte[] clientRandom;

  private boolean clientSecureTransport;

  private String srcServerIP;

  private int srcServerPort;

  private boolean compress;

  private int compressThreshold;

  private String checkSumAlg;

  private String serverRouter;

  private byte[] serverRandom;

  private byte[] exchangeKeys;

  private boolean serverSecureTransport;

  private String destServerIP;

  private int destServerPort;
}
