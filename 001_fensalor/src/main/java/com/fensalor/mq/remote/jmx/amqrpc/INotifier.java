/*
 * Notification listener type that also marks itself as an RPC remote model.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import com.fensalor.mq.remote.rpc.IRemoteModel;

import javax.management.NotificationListener;

public interface INotifier extends NotificationListener, IRemoteModel {
}
