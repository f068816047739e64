/*
 * Provides the server side of the JMXRPC protocol, creating a new ServerConnector per home
 * instance. Its static rules decide which types cross by reference or by value, and
 * ClientConnector uses the same rules.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import com.fensalor.mq.remote.rpc.RPCServer;

import java.io.Serializable;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

public class JMXRPCServer extends RPCServer<JMXRPC> {
  /**
   * Types assignable to any interface in this set travel as remote references; it is filled once
   * in the static block.
   */
  static final HashSet<Class> remoteInterfaces = new HashSet<Class>();

  static {
    addRemoteInterface(MBeanServerConnection.class);
    addRemoteInterface(NotificationListener.class);
    addRemoteInterface(NotificationFilter.class);
  }

  static void addRemoteInterface(Class<?> cls) {
    // The assert is checked only when assertions are enabled.
    assert(cls.isInterface());
    remoteInterfaces.add(cls);
  }

  static boolean isRemote(Class<?> cls) {
    // A class is remote if it implements java.rmi.Remote or any registered interface.
    return Remote.class.isAssignableFrom(cls) || hasRemoteInterface(cls);
  }

  static boolean hasRemoteInterface(Class<?> cls) {
    for (Class c : remoteInterfaces) {
      if (c.isAssignableFrom(cls)) return true;
    }
    return false;
  }

  static boolean isSerial(Class<?> cls) {
    // The remote check wins, so a Serializable NotificationFilter is still passed by reference.
    if (hasRemoteInterface(cls)) return false;
    return Serializable.class.isAssignableFrom(cls);
  }

  public JMXRPCServer(ClassLoader cl) {
    super(JMXRPC.PROTO_NAME, cl);
  }

  public JMXRPCServer() {
    super(JMXRPC.PROTO_NAME);
  }

  @Override
  protected boolean isSerializable(Class<?> cls) {
    return JMXRPCServer.isSerial(cls);
  }

  @Override
  protected boolean isRemoteInterface(Class<?> cls) {
    return JMXRPCServer.isRemote(cls);
  }

  @Override
  protected JMXRPC getHomeInstance(Properties config) throws Exception {
    return new ServerConnector();
  }
}
