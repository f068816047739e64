/*
 * Gives queue access through one transaction per operation on a MessageQueue. A put opens a
 * transaction, puts, and commits, rolling back if anything fails. A get waits until the queue is
 * readable and takes one message inside a new transaction. With autoAck that transaction is
 * committed at once; otherwise it stays open and is stored in a map under the message uid. A later
 * ack commits it, or recover passes it to queue.recover. That map is the only shared state, and
 * the pending count and pending stats are both read from it.
 */
package com.fensalor.mq.accesser.internal;

import com.fensalor.logging.Logger;
import com.fensalor.mq.accesser.AMQAccesser;
import com.fensalor.mq.accesser.PendingMessageStats;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.transaction.TransactionId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InternalAMQAccesser implements AMQAccesser{
	private static final Logger log = Logger.getLogger(InternalAMQAccesser.class.getName());

	/**
	 * Msg uid --> MsgOpt.
	 */
	private final ConcurrentHashMap<String, MsgOpt> ids = new ConcurrentHashMap<String, MsgOpt>();

	@Override
	public WireMessage getMessage(MessageQueue queue, long timeout, boolean autoAck) throws Exception{
		// A negative timeout means waiting practically forever. The loop runs while remain >= 0,
		// so a timeout of 0 still makes at least one attempt.
		long remain = timeout < 0 ? Long.MAX_VALUE : timeout;
		queue.initSelfActivation();
		while(remain >= 0){
			long time = System.currentTimeMillis();
			boolean can = queue.waitReadable(remain);
			if(!can){
				// Only the elapsed time of this round is subtracted, so the total wait across
				// several rounds stays close to the requested timeout.
				remain -= (System.currentTimeMillis() - time);
				continue;
			}
			TransactionId id = queue.createTransaction();
			try {
				WireMessage msg = queue.getMessageNoWait(id);
				if(msg == null){
					// The queue was readable but yielded no message, so the empty transaction is
					// committed to close it before waiting again with the reduced budget.
					queue.commit(id);
					remain -= (System.currentTimeMillis() - time);
					continue;
				} else {
					if(autoAck){
						queue.commit(id);
					} else {
						// The transaction is left uncommitted on purpose: the message stays taken
						// but unconfirmed until ack or recover is called with its uid.
						MsgOpt opt = new MsgOpt(queue,id);
						this.ids.put(msg.getUid().toString(), opt);
					}
					return msg;
				}
			} catch (Exception e) {
				try {					
					queue.rollback(id);					
				} catch (Exception e2) {
					log.warning("Error occured when rollback.", e);
				}
				throw e;
			}
		}
		return null;
	}	
	
	@Override
	public void ack(final String msgId) throws Exception{
		// The entry is removed before committing, so a second ack or recover for the same id finds
		// nothing and throws.
		MsgOpt opt = this.ids.remove(msgId);
		if(opt != null){
			opt.ack();
		} else {
			log.warning("Failed to find the msg to ack:" + msgId);
			throw new Exception("Failed to find the msg to ack:" + msgId);
		}
	}
	
	@Override
	public void recover(final String msgId) throws Exception{
		MsgOpt opt = this.ids.remove(msgId);
		if(opt != null){
			opt.recover();
		} else {
			log.warning("Failed to find the msg to recover:" + msgId);
			throw new Exception("Failed to find the msg to recover:" + msgId);
		}
	}	
	
	/**
	 * Remembers which queue owns a pending transaction, so ack and recover can reach it by message
	 * id alone.
	 */
	private static class MsgOpt{
		private final MessageQueue queue;
		private final TransactionId txId;
		MsgOpt(MessageQueue queue, TransactionId txId){
			this.queue = queue;
			this.txId = txId;
		}
		void ack() throws Exception{
			this.queue.commit(this.txId);
		}
		void recover() throws Exception{
			this.queue.recover(this.txId);
		}
		public String toString(){
			return String.format("queue=%s,%s", this.queue.getDestinationName(), this.txId.toString());
		}
	}
	
	@Override
	public int getPendingMessageCount(){
		// Equals the number of transactions still open from gets without autoAck.
		return this.ids.size();
	}
	
	@Override
	public List<PendingMessageStats> getPendingStats(){
		List<PendingMessageStats> stats = new ArrayList<PendingMessageStats>();
		for(Map.Entry<String, MsgOpt> entry:this.ids.entrySet()){
			stats.add(new PendingMessageStats(entry.getKey(), entry.getValue().toString()));
		}
		return stats;
	}

	@Override
	public void putMessage(MessageQueue queue, WireMessage msg)
			throws Exception {
		TransactionId id = queue.createTransaction();
		try {
			queue.putMessage(id, msg);
			queue.commit(id);
		} catch (Exception e) {
			try {
				queue.rollback(id);
			} catch (Exception e2) {
				log.warning("Error occured when rollback.", e);
			}
			throw e;
		}
	}
}
