/*
 * File pool whose units are LocalFilePoolUnit instances bound to this pool. It also stores a
 * delete flag and a receive count that only their accessors read or change.
 */
package com.fensalor.mq.file.server.pool;

import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.pool.unit.FilePoolUnit;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.server.MQServer;

public class LocalFilePool extends FilePool {

	private boolean isDelete;
	
	//接收次数。
	private int receiveTimes;
	
	public boolean isDelete() {
		return isDelete;
	}

	@Override
	public LocalFilePoolUnit getUnit(String uuid) {
		FilePoolUnit unit = super.getUnit(uuid);
		// Throws ClassCastException if addUnit stored a unit of another type under this uuid.
		return unit == null ? null : (LocalFilePoolUnit)unit;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public int getReceiveTimes() {
		return receiveTimes;
	}

	public void setReceiveTimes(int receiveTimes) {
		this.receiveTimes = receiveTimes;
	}

	public LocalFilePool(String name, MQServer server) {
		super(name, server);
	}
	
	@Override
	public FilePoolUnit createFilePoolUnit(String uuid, FilePoolUnitStore fileUnitStore) throws FileTransportException {
		// Refuses to create units once the pool is stopped, throwing AlreadyStoppedException.
		checkState();
		return new LocalFilePoolUnit(uuid, fileUnitStore, this);
	}
}
