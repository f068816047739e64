/*
 * Serves as the receiving end of the sample. It opens a queue manager over a directory, taken from
 * the sample.recv.path property or else tmpdir/sample/recv. It makes sure a "recv" queue paired
 * with "send" exists and starts an AutoReceiver draining it. It then accepts loopback connections
 * forever, wrapping each socket in a ChannelConnection registered with the manager.
 */
package com.fensalor.mq.remote.transfer.sample.test;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.transfer.sample.SampleMessageQueue;
import com.fensalor.mq.remote.transfer.sample.SampleQueueManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Receiver {
	static final Logger logger = Env.env.getLogger(Receiver.class);
	/**
	 * Sender connects to this same constant, so both sides agree on the port; override it with
	 * -Dsample.port.
	 */
	static final int PORT = Integer.getInteger("sample.port", 6543);
	static final File recv_path = new File(System.getProperty("sample.recv.path", new File(System.getProperty("java.io.tmpdir"), "sample/recv").getPath()));
	
	static final String recv_queue = "recv";
	static SampleQueueManager mgr;
	public static void main(String[] args) {
		try {
			mgr = new SampleQueueManager(recv_path);
			
			// The queue is created only when absent, so an existing queue is reused rather than
			// recreated.
			if (mgr.getQueue(recv_queue) == null) mgr.createRecvQueue(recv_queue, "send");
			
			// Binds to the loopback address only, with a backlog of 50 pending connections.
			ServerSocket ss = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
			
			SampleMessageQueue q = mgr.getQueue(recv_queue);
			
			AutoReceiver autoRecv = new AutoReceiver(q);
			autoRecv.start();
			
			for (;;) {
				Socket socket = ss.accept();
				// Passes true here, while Sender passes false for its outgoing socket.
				ChannelConnection conn = new ChannelConnection(socket,true,mgr);
				mgr.connect(conn);
				System.out.println("connection accepted.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
