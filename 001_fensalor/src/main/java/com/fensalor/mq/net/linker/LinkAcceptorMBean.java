/*
 * Acceptor-side linker management interface, typed to LinkAcceptorConfig, adding a read-only idle
 * timeout and an NIO switch.
 */
package com.fensalor.mq.net.linker;

import com.fensalor.mq.config.linker.LinkAcceptorConfig;

public interface LinkAcceptorMBean extends LinkerMBean<LinkAcceptorConfig>{
  public int getIdleTimeout();



  boolean isNIO();
  void setNIO(boolean newValue);
}
