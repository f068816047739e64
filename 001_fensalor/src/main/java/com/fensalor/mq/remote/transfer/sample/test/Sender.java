package com.fensalor.mq.remote.transfer.sample.test;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.transfer.sample.SampleMessageQueue;
import com.fensalor.mq.remote.transfer.sample.SampleQueueManager;

import java.io.File;
import java.net.Socket;

/**
 * Connecting side: opens or creates the send queue paired with "recv", connects to the Receiver
 * port and sends on the main thread.
 */
public class Sender {
	private static final Logger logger = Env.env.getLogger(Sender.class);
	static final File send_path = new File(System.getProperty("sample.send.path", new File(System.getProperty("java.io.tmpdir"), "sample/send").getPath()));
	static final String send_queue = "send";
	static ChannelConnection conn = null;
	static SampleQueueManager mgr;

	public static void main(String[] args) {
		try {
			mgr = new SampleQueueManager(send_path);
			if (mgr.getQueue(send_queue) == null) mgr.createSendQueue(send_queue, "recv");
			// Host and port must match the Receiver's listening address.
			Socket socket = new Socket("127.0.0.1", Receiver.PORT);
			ChannelConnection conn = new ChannelConnection(socket,false, mgr);
			mgr.connect(conn);
			SampleMessageQueue q = mgr.getQueue(send_queue);
			AutoSender autoSender = new AutoSender(q);
			// run() is called directly, so the sender blocks main until every message is queued.
			autoSender.run();
			// The transfer threads are daemons, so main waits until no message is left queued or
			// unacknowledged before the process may exit.
			while (q.getMessageCount() > 0) Thread.sleep(100);
			System.out.println("all messages transferred.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
