/*
 * Unchecked exception for failures in remote calls; each of its four constructors passes its
 * message and/or cause straight to RuntimeException.
 */
package com.fensalor.mq.remote.rpc;

public class RemoteException extends RuntimeException {

  private static final long serialVersionUID = -8790558844454095436L;

  public RemoteException() {
    super();
  }

  public RemoteException(String string, Throwable t) {
    super(string, t);
  }

  public RemoteException(String string) {
    super(string);
  }

  public RemoteException(Throwable t) {
    super(t);
  }

}
