/*
 * Defines the JMXRPC remote protocol: connect returns the server-side MBeanServerConnection and
 * registers the notifier for connection events; close and getConnectionId end and identify that
 * connection.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import com.fensalor.mq.remote.rpc.IRemoteModel;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

//协议定义
public interface JMXRPC extends IRemoteModel {
  String PROTO_NAME = "JMXRPC";
  MBeanServerConnection connect(JMXServiceURL url, Map<String, ?> env, Subject subject, INotifier notifier) throws Exception;
  void close() throws IOException;
  String getConnectionId();
}
