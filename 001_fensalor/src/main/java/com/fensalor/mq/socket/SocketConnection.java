/*
 * Sends and receives framed commands over one socket. Each frame is a magic int 6543, a command
 * type int, a payload length int and then the payload. send builds the whole frame in memory
 * before writing it, and receive checks the magic and length before decoding the payload. Only
 * type 17 can be decoded.
 */
package com.fensalor.mq.socket;

import com.fensalor.mq.socket.command.Command;
import com.fensalor.mq.socket.command.impl.SimpleAuthenticate;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketConnection {
	private final Socket socket;
	private final DataOutputStream out;
	private final DataInputStream in;

	public SocketConnection(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	public void send(Command command) throws Exception {
		DataByteArrayOutputStream bytesOut = new DataByteArrayOutputStream(64);
		bytesOut.writeInt(6543);
		
		bytesOut.writeInt(command.commandType());
		// Example: start is 8 after the two ints; a 20-byte payload gives end 32, and the length
		// written back is 32 - 8 - 4 = 20.
		int start = bytesOut.size();
		
		// 预留4字节长度字段，写完命令后回填
		command.write(bytesOut.position(start + 4));
		
		int end = bytesOut.size();
		bytesOut.position(start).writeInt(end - start - 4);
		// Moves the position back to the end of the frame after the length is filled in.
		bytesOut.position(end);
		
		out.write(bytesOut.toByteArray());
		out.flush();
	}

	/**
	 * A blocking request and reply: it sends, then waits for the next frame on the same stream.
	 */
	public Command post(Command command) throws Exception {
		send(command);
		return receive();
	}

	public Command receive() throws Exception {
		int magic = in.readInt();
		if (magic != 6543)
			throw new Exception("Bad magic:" + magic);

		int commandType = in.readInt();
		int len = in.readInt();
		// A negative length is rejected here, before any buffer is made.
		if (len < 0)
			throw new Exception("Bad command:len=" + len);
		byte[] data = readData(len);
		int size = data.length;
		// readData stops early at end of stream, so a short read turns into this exception.
		if (size != len)
			throw new Exception("Bad command:len=" + len + ",but read " + size);

		Command command = forType(commandType, data);
		// Every decoded command is marked as a reply.
		command.setReply(true);

		return command;
	}

	private byte[] readData(int len) throws IOException {
		// The buffer starts at no more than 8192 bytes and grows as data arrives, so a large
		// declared length is not allocated up front; a length of 0 skips the loop.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				break;
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	private Command forType(int commandType, byte[] data) throws Exception {
		DataByteArrayInputStream is = new DataByteArrayInputStream(data);
		Command command = null;
		switch (commandType) {
		case 17: // SimpleAuthenticate
			command = new SimpleAuthenticate();
			command.read(is);
			break;
		default:
			throw new Exception("Bad command type:" + commandType);
		}
		return command;
	}
}
