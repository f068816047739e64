/*
 * Checks whether a server is reachable by opening a TCP connection with a connect timeout, sending
 * one text command and turning the whole reply into a DomainStatus. Failures are sorted by cause:
 * a host that cannot be resolved, a timed-out connect, or a refused connection on a host that is
 * still reachable. main builds a Ping from command-line arguments and prints the result.
 */
package com.fensalor.jms.client;

import com.fensalor.mq.util.ArrayUtils;
import com.fensalor.mq.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Ping 检查与telnet的联通状况.<br>
 * 
 * <pre>
 * Ping ping = new Ping("203.0.113.10", 80);
 * DomainStatus status = ping.ping();
 * ...
 * </pre>
 */
public class Ping {
	public static final int DEFAULT_TIMEOUT = 6000;
	
	private InetAddress address;
	private final int port;
	private final int timeout;
	
	/**
	 * An unresolvable host is not thrown; address becomes null and ping() then returns UNKNOW
	 * without touching the network.
	 */
	public Ping(String host, int port, int timeout) {
		try {
			this.address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			this.address = null;
		}
		this.port = port;
		this.timeout = timeout;
	}
	
	public Ping(InetAddress address, int port, int timeout) {
		this.address = address;
		this.port = port;
		this.timeout = timeout;
	}
	
	public Ping(String host, int port) {
		this(host, port, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Passing a null host makes InetAddress.getByName return the loopback address.
	 */
	public Ping (int port) {
		this((String)null, port);
	}
	
	/**
	 * The socket is always closed in the finally block, including when ping(socket) throws.
	 */
	public DomainStatus ping() {
		if(address == null)
			return DomainStatus.UNKNOW;
		
		Socket socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), timeout);
			return ping(socket);
		} catch (SocketTimeoutException e) {
			return DomainStatus.TIMEOUT;
		} catch (IOException e) {
			try {
				// A failed connect to a loopback or reachable host gives STOPED, while a host that
				// fails isReachable gives UNKNOW.
				if(address.isLoopbackAddress() || address.isReachable(timeout))
					return DomainStatus.STOPED;
				else
					return DomainStatus.UNKNOW;
			} catch (IOException e1) {
				return DomainStatus.UNKNOW;
			}
		} finally {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * The request is written as default-charset bytes, and the reply is read one byte at a time
	 * until the server closes the stream; each byte becomes one char before DomainStatus.of parses
	 * the text.
	 */
	private static DomainStatus ping(Socket socket) throws IOException {
		OutputStream os = null;
		InputStream in = null;
		try {
			os = socket.getOutputStream();
			in = socket.getInputStream();
			os.write("MUX ping\r\n".getBytes());
			os.flush();
			StringBuffer sb = new StringBuffer();
			int read = -1;
			
			while(( read = in.read() ) != -1) {
				sb.append((char)read);
			}
		
			return DomainStatus.of(sb.toString());
		} finally {
			IOUtils.closeIO(in, os);
		}
	}

	/**
	 * One argument uses port 4888, two add the port and three add the connect timeout in
	 * milliseconds; more than three leave ping null, so nothing is printed.
	 */
	public static void main(String[] args) {
		if(ArrayUtils.isEmpty(args))
			throw new IllegalArgumentException("at least ");
		Ping ping = null;
		switch (args.length) {
		case 1:
			ping = new Ping(args[0], 4888);
			break;
		case 2:
			ping = new Ping(args[0], Integer.valueOf(args[1]));
			break;
		case 3:
			ping = new Ping(args[0], Integer.valueOf(args[1]), Integer.valueOf(args[2]));
			break;
		default:
			break;
		}
		
		if( ping != null){
		DomainStatus status = ping.ping();	
		System.out.println("server status is " + status);
		}

	}
}
