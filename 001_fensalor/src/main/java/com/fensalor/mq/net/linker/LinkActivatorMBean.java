/*
 * Activator-side linker management interface, typed to LinkActivatorConfig. It exposes read-write
 * attributes for the outbound link: remote and local host and port, linking and idle timeouts, and
 * address reuse. It also carries SSL trust-store settings that the inline notes mark as SSL-only.
 */
package com.fensalor.mq.net.linker;

import com.fensalor.mq.config.linker.LinkActivatorConfig;

public interface LinkActivatorMBean extends LinkerMBean<LinkActivatorConfig>{
  String getTrustStore(); //only for SSL
  void setTrustStore(String trustStore); //only for SSL
  String getTrustStorePassword(); //only for SSL
  void setTrustStorePassword(String password); //only for SSL
  void setSSLEnabled(boolean sslEnabled);//only for SSL
  boolean getSSLEnabled();

  int getRemotePort();

  void setRemotePort(int rp);

  String getRemoteHost();

  void setRemoteHost(String rh);

  int getLinkingTimeout();

  void setLinkingTimeout(int timeout);

  void setLocalPort(int localPort);

  int getLocalPort();

  String getLocalHost();

  void setLocalHost(String localHost);

  void setReuseAddress(boolean ra);

  boolean getReuseAddress();

  int getIdleTimeout();

  void setIdleTimeout(int timeout);
}
