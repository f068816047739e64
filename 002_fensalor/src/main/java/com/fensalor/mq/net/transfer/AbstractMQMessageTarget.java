/*
 * Shared base for message targets. It decodes incoming data as TransferMQMessage and reports the
 * target's state bits under the sync lock.
 */
package com.fensalor.mq.net.transfer;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.remote.transfer.IMQMessageTarget;
import com.fensalor.mq.remote.transfer.MQMessage;
import com.fensalor.mq.remote.util.IDataInput;

import java.io.IOException;

public abstract class AbstractMQMessageTarget extends AbstractMQSite implements IMQMessageTarget {

	public abstract DestType getTargetType();

	@Override
	public MQMessage readMessage(IDataInput dis) throws IOException {
		return TransferMQMessage.read(dis);
	}

	@Override
	public int getState() {
		// Bit 4 marks closed and bit 2 marks writable. Readable bit 1 is never set here, so a
		// target that is closed and writable yields 6.
		int state = 0;
		sync.lock();
		try {
			if (isClosed()) {
				state |= 4; // closed
			}
			if (isWritable()) {
				state |= 2; // writable
			}
		} finally {
			sync.unlock();
		}
		return state;
	}

	public abstract void close();
}
