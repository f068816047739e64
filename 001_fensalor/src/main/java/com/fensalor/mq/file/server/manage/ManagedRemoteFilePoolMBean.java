/*
 * Remote pool view that adds a list of forward destinations and a message priority attribute. The
 * list can be replaced as a whole, or edited one entry at a time with a boolean result.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.FilePoolForwardDestination;
import com.fensalor.mq.config.file.RemoteFilePoolConfig;

import java.util.List;

public interface ManagedRemoteFilePoolMBean extends ManagedFilePoolMBean<RemoteFilePoolConfig> {

	public void setDestinations(List<FilePoolForwardDestination> list);
	
	public List<FilePoolForwardDestination> getDestinations();

	public int getMsgPriority();

	public void setMsgPriority(int msgPriority);

	public boolean removeDestination(FilePoolForwardDestination destination);

	public boolean addDestination(FilePoolForwardDestination destination);

}
