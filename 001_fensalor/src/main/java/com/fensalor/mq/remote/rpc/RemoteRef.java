/*
 * Serializable pair of an int reference and an array of classes; the array is stored as given, not
 * copied.
 */
package com.fensalor.mq.remote.rpc;

import java.io.Serializable;

class RemoteRef implements Serializable {

  private static final long serialVersionUID = -6289226660052089069L;
  public final int ref;
  public final Class[] models;

  public RemoteRef(int ref, Class[] models) {
    this.ref = ref;
    this.models = models;
  }
}
