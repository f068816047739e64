/*
 * Marker interface with no members; because it extends Remote, isRemoteInterface accepts it.
 */
package com.fensalor.mq.remote.rpc;

import java.rmi.Remote;

public interface IRemoteModel
    extends Remote
{
}
