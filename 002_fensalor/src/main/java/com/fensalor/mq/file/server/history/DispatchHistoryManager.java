/*
 * Contract for tracking, per dispatch target id, which messages of a file have been dispatched, as
 * a FixedBitSet with one bit per message. Both implementations here keep state in files ending
 * with STORE_FILE and reject most calls after stop with AlreadyStoppedException.
 */
package com.fensalor.mq.file.server.history;

import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.util.FixedBitSet;

public interface DispatchHistoryManager {
	public static final String STORE_FILE = ".dispatch";
	
	public void start() throws FileTransportException;

	public void stop();

	public FixedBitSet getDispatchHistory(String id) throws FileTransportException;

	public boolean isDispatchAll(String id) throws FileTransportException;

	public boolean addDispatchHistory(String id, FixedBitSet set) throws FileTransportException;

	/**
	 * Returns the number of dispatched messages for the id after the update.
	 */
	public int updateDispatchHistory(String id, int index, boolean isDispatch) throws FileTransportException;

	public boolean isDispatchHistoryContains(String id);

	public boolean isDispatchAll();
}
