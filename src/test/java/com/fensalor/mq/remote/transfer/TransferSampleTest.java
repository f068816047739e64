/*
 * Exercises the sample queue transfer in three tests. The first wires a receiving and a sending
 * queue manager to the two ends of a loopback socket pair and checks that 2000 messages arrive in
 * the order they were sent. The other two work on a single send queue with no connection. The
 * restart test closes a queue, moves its directory under another manager's folder and reopens it
 * there by name. The recovery test reads messages without acknowledging them, recovers one key,
 * and expects all three back from the head in send order.
 */
package com.fensalor.mq.remote.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.transfer.sample.SampleMessage;
import com.fensalor.mq.remote.transfer.sample.SampleMessageQueue;
import com.fensalor.mq.remote.transfer.sample.SampleQueueManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transfer sample's two sides (as Receiver and Sender join them) over loopback: every message put
 * on the send queue arrives on the receive queue, in order.
 */
public class TransferSampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void everyMessageSentArrives() throws Exception {
		SampleQueueManager recvMgr = new SampleQueueManager(tmp.newFolder("recv"));
		// The queue names are crossed between the two sides: each queue gives its own name first
		// and the other side's name second.
		SampleMessageQueue recv = recvMgr.createRecvQueue("recv", "send");
		SampleQueueManager sendMgr = new SampleQueueManager(tmp.newFolder("send"));
		final SampleMessageQueue send = sendMgr.createSendQueue("send", "recv");
		final int count = 2000;
		// Port 0 lets the system pick a free port, and binding to loopback keeps the listener off
		// other interfaces.
		try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// The client connects before accept is called. The backlog holds the pending
			// connection, so accept returns it on this same thread.
			Socket socket = new Socket(ss.getInetAddress(), ss.getLocalPort());
			ChannelConnection recvConn = new ChannelConnection(ss.accept(), true, recvMgr);
			recvMgr.connect(recvConn);
			ChannelConnection sendConn = new ChannelConnection(socket, false, sendMgr);
			sendMgr.connect(sendConn);
			// Sending runs on its own thread so the main thread can receive and acknowledge at the
			// same time as messages go out.
			Thread sender = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < count; i++)
							send.sendMessage("key" + i, "message " + i);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			sender.start();
			for (int i = 0; i < count; i++) {
				// Each receive waits up to ten seconds, and null means the message never came.
				// Matching key and data against index i is what proves the order.
				SampleMessage msg = recv.recvMessage(10000);
				assertNotNull("message " + i + " did not arrive", msg);
				assertEquals("key" + i, new String(msg.getKeyData(), "UTF8"));
				assertEquals("message " + i, new String(msg.getData(), "UTF8"));
				recv.ackMessage(msg.getKey());
			}
			// Joining first makes the sender finish its loop before either connection is closed.
			sender.join();
			sendConn.close();
			recvConn.close();
		}
	}

	@Test(timeout = 60000)
	public void sentMessageSurvivesRestart() throws Exception {
		File before = tmp.newFolder("before"), after = tmp.newFolder("after");
		SampleMessageQueue send = new SampleQueueManager(before).createSendQueue("send", "recv");
		send.sendMessage("key", "message");
		send.close();
		assertTrue(new File(before, "send").renameTo(new File(after, "send")));
		SampleMessageQueue reopened = new SampleQueueManager(after).getQueue("send");
		assertEquals(1, reopened.getMessageCount());
		assertEquals("message", new String(((SampleMessage) reopened.getMessage()).getData(), "UTF8"));
	}

	@Test(timeout = 60000)
	public void recoveredMessagesKeepTheirOrder() throws Exception {
		SampleMessageQueue send = new SampleQueueManager(tmp.newFolder("order")).createSendQueue("send", "recv");
		MQMessage last = null;
		for (int i = 0; i < 3; i++) {
			send.sendMessage("key" + i, "message " + i);
			// After the loop, last is the third message, and none of the three reads was
			// acknowledged.
			last = send.getMessage();
		}
		// Recovering the last key after three unacknowledged reads must still let the next three
		// reads return message 0, 1 and 2 in that order.
		send.recoverMessage(last.getKey());
		for (int i = 0; i < 3; i++)
			assertEquals("message " + i, new String(((SampleMessage) send.getMessage()).getData(), "UTF8"));
	}
}
