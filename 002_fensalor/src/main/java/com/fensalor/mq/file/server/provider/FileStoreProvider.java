/*
 * Declares the factory contract for file pool storage: implementations build local and remote
 * pools for a server and create the per-unit store behind each pool unit, reporting failures as
 * FileStoreException.
 */
package com.fensalor.mq.file.server.provider;

import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.server.MQServer;

import java.io.File;

public interface FileStoreProvider {

	String DEF_STORE_TYPE = "file";
	
	LocalFilePool createLocalFilePool(String poolName, MQServer server)
			throws FileStoreException;

	RemoteFilePool createRemoteFilePool(String storeLocation, MQServer server)
			throws FileStoreException;

	FilePoolUnitStore createFilePoolUnitStore(File dir, String poolName, String unitName, long size) throws FileStoreException;

}
