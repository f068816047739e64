/*
 * Generic management interface that both acceptor and activator linkers extend, parameterized by
 * the LinkerConfig subtype each uses. It exposes the target linker and router, passphrase, socket
 * options, ping and retry timing, and buffer sizes. It also covers bandwidth and rate limits, the
 * checksum algorithm and open/close state. Per-dispatcher and per-accepter statistics come both as
 * CompositeData and as stats objects.
 */
package com.fensalor.mq.net.linker;

import com.fensalor.mq.config.linker.LinkerConfig;
import com.fensalor.mq.manager.MQManagedObjectMBean;
import com.fensalor.mq.net.stats.MQMessageAccepterStats;
import com.fensalor.mq.net.stats.MQMessageDispatcherStats;

import java.util.List;

import javax.management.openmbean.CompositeData;

public interface LinkerMBean<T extends LinkerConfig> extends MQManagedObjectMBean {
  public static final String PROTOCOL_PREFIX="linking?";

  void setTargetLinker(String router);
  String getTargetLinker();
  void setTargetRouter(String router);
  String getTargetRouter();

  //only for LinkActivator
  void setPassphrase(String pp);
  String getPassphrase();

  String getPassphraseHash() throws Exception;

  String getName();

  String getRouterName();

  void setSoTimeout(int timeout);
  int getSoTimeout();

  void setSoLinger(int linger);
  int getSoLinger();

  boolean isTcpNoDelay();

  void setTcpNoDelay(boolean enable);

  boolean isOpened();

  void close();

  void setPingTimeout(int ms);
  int getPingTimeout();

  long getRetryInterval();
  void setRetryInterval(long intervall);

  int getRcvBufferSize();
  void setRcvBufferSize(int bufSize);

  int getSndBufferSize();
  void setSndBufferSize(int bufSize);

  float getPriorityFactor();
  void setPriorityFactor(float f);

  int getBlockBandWidth();
  void setBlockBandWidth(int bw);

  int getMinBlockBandWidth();
  void setMinBlockBandWidth(int mbw);

  int getMaxSndRate();
  void setMaxSndRate(int r);

  String getCheckSumAlg();
  void setCheckSumAlg(String cks);

  /**
   * CompositeData lists are open-type views a JMX client can read without the stats classes on its
   * classpath; the paired methods return the typed objects.
   */
  List<CompositeData> getMessageDispatcherCompositeDatas();
  List<MQMessageDispatcherStats> getMessageDispatcherStats();
  List<CompositeData> getMessageAccepterCompositeDatas();
  List<MQMessageAccepterStats> getMessageAccepterStats();
}
