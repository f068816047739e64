/*
 * Adds batch operations to the message store: adding wire messages, fetching up to a count,
 * deleting by handle and listing keys.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;

import java.util.Collection;

public interface MQStore extends MessageStore{
	public void addBatch(Collection<WireMessage> msg) throws MessageStoreException;
	/**
	 * Fills the collection the caller passes in; it does not return a new one.
	 */
	public void getBatch(final Collection<WireMessage> msg,final int count) throws MessageStoreException;
	public void deleteBatch(Collection<MessageHandle> keys)  throws MessageStoreException;
	public void add(WireMessage msg) throws MessageStoreException;
	public Collection<MessageHandle> getKeys(int count)  throws MessageStoreException;
}
