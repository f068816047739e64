/*
 * Runs as a thread that sends messageCount messages with a zeroed key of keySize bytes and a
 * zeroed body of messageSize bytes. Sending happens in windows of step_time milliseconds, each
 * capped at maxCountPerSecond * step_time / 1000 sends. After each window it prints the rate and
 * dumps the queue. Once the total is reached it prints the elapsed time and average rate. The
 * tuning fields are public so callers can set them before run.
 */
package com.fensalor.mq.remote.transfer.sample.test;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.transfer.sample.SampleMessageQueue;

public class AutoSender extends Thread {
	static final Logger logger = Env.env.getLogger("AutoSender");
	public long messageCount = 100000; // total message count will be sent
	public int keySize = 20;
	public int messageSize = 1000;
	public long maxCountPerSecond = 1000000; //max message count per second
	public final SampleMessageQueue queue;
	public long sendCount = 0;
	public long countPerSecond = 0; // message count of send per second
	/**
	 * The construction time is only a placeholder, because run overwrites it before the first
	 * send.
	 */
	public long beginTime = System.currentTimeMillis();
	public long finishTime = 0;
	public long step_time = 1000 * 5; // step time of looper
	
	public AutoSender(SampleMessageQueue queue) {
		super("AutoSender("+queue.getName()+")");
		this.queue = queue;
	}

	@Override
	public void run() {
		byte[] key = new byte[keySize];
		byte[] message = new byte[messageSize];

		try {
			System.out.println("start send to queue("+queue.getName()+")");
			beginTime = System.currentTimeMillis();
			for (; sendCount < messageCount; ) {
				long step_begin_time = System.currentTimeMillis();
				long this_step_count = 0;
				long this_step_end_time = step_begin_time + step_time;
				long max_message_per_step = maxCountPerSecond * step_time / 1000;
				// The inner loop ends at whichever comes first: the window end, the per-window
				// cap, or the overall total.
				for (; System.currentTimeMillis() < this_step_end_time && this_step_count < max_message_per_step && sendCount < messageCount;) {
					// keySize and messageSize are public and may be changed between sends, so the
					// buffers are resized to match before every send.
					if (key.length != keySize) key = new byte[keySize];
					if (message.length != messageSize) message = new byte[messageSize];
					long time_left = this_step_end_time - System.currentTimeMillis();
					// The clock can pass the window end after the loop check, so the timeout is
					// floored at 1 ms.
					if (time_left <= 0) time_left = 1;
					Object msgid = queue.sendMessage(key,message,true,time_left);
					// Only a non-null id counts as sent, so a timed-out send is retried in the
					// next iteration and the total stays exact.
					if (msgid != null) {
						this_step_count++;
						sendCount++;
					}
					Thread.yield();
				}
				
				long time_left = this_step_end_time - System.currentTimeMillis();
				// No sleep after the last message, so finishTime is not padded by an idle
				// remainder of the window.
				if (time_left > 0 && sendCount < messageCount) {
					Thread.sleep(time_left);
				}
				countPerSecond = this_step_count * 1000 / (System.currentTimeMillis() - step_begin_time);
				System.out.println("send to queue("+queue.getName()+"total="+sendCount+", count/second="+countPerSecond);
				queue.dump();
			}
			finishTime = System.currentTimeMillis();
			// The average uses the whole run, e.g. 100,000 messages in 20,000 ms gives 5,000 per
			// second.
			System.out.println("send finised,used time "+(finishTime - beginTime)+" ms, ave "+(messageCount * 1000 / (finishTime - beginTime))+" messages per second.");
			queue.dump();
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
