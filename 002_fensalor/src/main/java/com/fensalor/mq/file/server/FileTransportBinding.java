/*
 * Routes a wire message to the file pool named by its destination, looked up through the
 * FileTransportService singleton; returns true once the message is inserted, false if no pool
 * exists.
 */
package com.fensalor.mq.file.server;

import com.fensalor.mq.channel.ChannelContext;
import com.fensalor.mq.channel.MessageBinding;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.message.WireMessage;

public class FileTransportBinding implements MessageBinding 
{
	private static final FileTransportBinding instance = new FileTransportBinding();

	/**
	 * Get singleton instance
	 * 
	 * @return  Singleton instance
	 */
	public static FileTransportBinding getInstance() 
	{
		return instance;
	}
	
	@Override
	public boolean bind(WireMessage msg, ChannelContext context)
			throws FileTransportException {
		String destination = msg.getDestination();
		FilePool filePool = FileTransportService.getInstance().getFilePool(destination);
		if (filePool != null) {
			filePool.insertMessage(msg);
			context.setResult(2);
			return true;
		}
		// Same result code as the success path, so only the return value shows whether a pool took
		// the message.
		context.setResult(2);
		return false;
	}

}
