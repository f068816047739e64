/*
 * Runs as a thread that drains one SampleMessageQueue forever and acknowledges each message as
 * soon as it arrives. Work is split into windows of step_time milliseconds. Each window takes at
 * most maxCountPerSecond * step_time / 1000 messages. If that cap is reached early, the thread
 * sleeps out the rest of the window, then prints the window's rate and dumps the queue. An
 * exception ends the loop and is logged.
 */
package com.fensalor.mq.remote.transfer.sample.test;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.transfer.sample.SampleMessage;
import com.fensalor.mq.remote.transfer.sample.SampleMessageQueue;

public class AutoReceiver extends Thread {
	final static Logger logger = Env.env.getLogger("AutoReceiver");
	SampleMessageQueue queue;
	public long beginTime;
	public long recvCount = 0;
	public long maxCountPerSecond = 1000000; //max message count per second
	public long countPerSecond = 0; // message count of recv per second
	public long step_time = 1000 * 5; // step time of looper
	
	public AutoReceiver(SampleMessageQueue queue) {
		super("AutoRecv("+queue.getName()+")");
		this.queue = queue;
	}

	@Override
	public void run() {
		try {
			System.out.println("start receive from queue "+queue.getName());
			beginTime = System.currentTimeMillis();
			for (;;) {
				long step_begin_time = System.currentTimeMillis();
				long this_step_count = 0;
				long this_step_end_time = step_begin_time + step_time;
				// With the defaults this is 1,000,000 * 5000 / 1000 = 5,000,000 messages per
				// window.
				long max_message_per_step = maxCountPerSecond * step_time / 1000;
				
				for (; this_step_count < max_message_per_step;) {
					long time_left = this_step_end_time - System.currentTimeMillis();
					if (time_left <= 0) break;
					// The timeout is the time left in the window, so a wait for a message cannot
					// run past the window end.
					SampleMessage msg = queue.recvMessage(time_left);
					// A null result means nothing arrived within the timeout, and it is not
					// counted.
					if (msg != null) {
						queue.ackMessage(msg.getKey());
						this_step_count++;
						recvCount++;
					}
					Thread.yield();
				}
				
				long time_left = this_step_end_time - System.currentTimeMillis();
				// Sleeping out the remainder is what holds the rate at the cap when the cap is hit
				// before the window ends.
				if (time_left > 0) {
					Thread.sleep(time_left);
				}
				// For example, 20,000 messages over 5,000 ms of elapsed time gives 20,000 * 1000 /
				// 5000 = 4,000 per second.
				countPerSecond = this_step_count * 1000 / (System.currentTimeMillis() - step_begin_time);
				System.out.println("recv queue("+queue.getName()+") total="+recvCount+", count/second="+countPerSecond);
				queue.dump();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
}
