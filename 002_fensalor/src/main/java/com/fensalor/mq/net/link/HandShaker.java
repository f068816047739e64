/*
 * Runs the handshake between two linkers by sending one framed packet each way over a link. The
 * active side sends its HandShake first, reads the reply and throws any exception stored in it.
 * The accepting side reads first, checks names and passphrase hash, and sends the same packet back
 * with any error set before it throws. Each frame is an 8-byte header followed by a body the unit
 * writes itself. The header holds a 2-byte magic, a 4-byte big-endian body length, a 1-byte type
 * and a 1-byte XOR checksum.
 */
package com.fensalor.mq.net.link;

import com.fensalor.mq.net.linker.LinkAcceptor;
import com.fensalor.mq.net.linker.LinkActivator;
import com.fensalor.mq.net.linker.Linker;
import com.fensalor.mq.net.protocol.HandShake;
import com.fensalor.mq.net.protocol.LinkProtocolUnit;
import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HandShaker {

	public static final int MAGIC = 0x198F;

	public static final int MAGIC_LEN = 2;

	public static final int LENGTH_LEN = 4;

	public static final int TYPE_LEN = 1;

	public static final int CHECK_LEN = 1;

	/**
	 * Adds up to 2+4+1+1 = 8 bytes.
	 */
	public static final int HEAD_LENGTH = MAGIC_LEN + LENGTH_LEN + TYPE_LEN + CHECK_LEN;

	/**
	 * 做linker间的握手
	 */
	public void handShake(Linker<?> linker, ILink link) throws LinkValidateException, Throwable {
		if (linker instanceof LinkActivator) {
			activHandShake((LinkActivator) linker, link);
		} else if (linker instanceof LinkAcceptor) {
			acceptHandShake((LinkAcceptor) linker, link);
		} else {
			throw new Exception("Unsupported linker:" + linker);
		}
	}

	private void activHandShake(LinkActivator linker, ILink link) throws LinkValidateException, Throwable {
		HandShake shaker = new HandShake(linker.getTargetRouter(), linker.getTargetLinker(), linker.getPassphraseHash(),
				linker.getRouterName(), linker.getName(), linker.getIdleTimeout());
		OutputStream output = new BufferedOutputStream(link.getOutputStream());
		// Writes before reading because acceptHandShake reads first; if both sides read first,
		// each would wait for the other.
		sndShake(shaker, output);

		// 接受完了需要进行验证
		InputStream input = new BufferedInputStream(link.getInputStream());
		HandShake shake = rcvShake(input);

		// The accepting side reports failure by setting an exception on the packet it sends back,
		// and that exception is rethrown here.
		if (shake.getException() != null) {
			throw shake.getException();
		}
	}

	public void acceptHandShake(LinkAcceptor linker, ILink link) throws LinkValidateException, Throwable {
		InputStream input = new BufferedInputStream(link.getInputStream());
		HandShake shake = rcvShake(input);

		Exception ex = null;
		// An already opened linker is refused, but validation still runs, and a validation error
		// replaces this one as the thrown exception.
		if (linker.isOpened()) {
			ex = new IllegalStateException("The linker is opened.");
			shake.setException(ex);
		}

		try {
			validateHandShake(shake, linker);
		} catch (Exception e) {
			shake.setException(e);
			ex = e;
		}

		OutputStream output = new BufferedOutputStream(link.getOutputStream());
		// The reply goes out even on failure, so the active side gets the reason before this side
		// throws.
		sndShake(shake, output);

		if (ex != null) {
			throw ex;
		}

		// The idle timeout is taken from the peer's packet only once every check has passed.
		linker.setIdleTimeout(shake.getIdleTimeout());
	}

	private void sndShake(LinkProtocolUnit shaker, OutputStream output) throws IOException {
		send(shaker, output);
	}

	@SuppressWarnings("unchecked")
	private <T extends LinkProtocolUnit> T rcvShake(InputStream input) throws IOException {
		return (T) receive(input);
	}

	/**
	 * Reserves HEAD_LENGTH bytes, lets the packet write its body, then fills the header in the
	 * same buffer and sends it all in one write. For a 20-byte body, len is 28, sz is 20 and bytes
	 * 2..5 are 0,0,0,20; the method returns 28.
	 */
	public int send(LinkProtocolUnit packet, OutputStream os) throws IOException {
		DataByteArrayOutputStream out = new DataByteArrayOutputStream(512);
		out.position(HEAD_LENGTH);
		packet.writeContent(out);
		byte[] data = out.getBuffer();
		int len = out.size();
		int sz = len - HEAD_LENGTH;
		int tp = packet.getType();

		data[0] = (byte) (((MAGIC >> 8) & 0xff));
		data[1] = (byte) (MAGIC & 0xff);
		data[2] = (byte) ((sz >> 24) & 0xff);
		data[3] = (byte) ((sz >> 16) & 0xff);
		data[4] = (byte) ((sz >> 8) & 0xff);
		data[5] = (byte) (sz & 0xff);
		data[6] = (byte) (tp & 0xff);
		// Must come after bytes 0..6 are set, since the checksum covers only those.
		data[7] = (byte) (computeCheckSum(data) & 0xff);
		os.write(data, 0, len);
		os.flush();

		return len;
	}

	private ProtocolUnit receive(InputStream is) throws IOException {
		byte[] head = new byte[HEAD_LENGTH];

		IOHelper.readFully(is, head);

		int magic = (head[0] & 0xFF);
		magic = (magic << 8) + (head[1] & 0xFF);

		int len = (head[2] & 0xFF);
		len = (len << 8) + (head[3] & 0xFF);
		len = (len << 8) + (head[4] & 0xFF);
		len = (len << 8) + (head[5] & 0xFF);

		int type = head[6] & 0xFF;
		int check = head[7] & 0xFF;
		// Rejects a wrong magic, a checksum mismatch or a negative length, which comes from the
		// top bit being set in the first length byte.
		if (magic != MAGIC || check != computeCheckSum(head) || len < 0) {
			throw new IOException("Bad JMS message");
		}

		// Reads the body in chunks instead of allocating the declared length up front.
		byte[] body = readBody(is, len);

		DataByteArrayInputStream byteIn = new DataByteArrayInputStream(body);
		// The type byte selects the unit class from ProtocolUnit, and the recorded size is header
		// plus body.
		ProtocolUnit packet = ProtocolUnit.forType(type);
		packet.readContent(byteIn);
		packet.setSize(len + HEAD_LENGTH);
		return packet;
	}

	private static byte[] readBody(InputStream is, int len) throws IOException {
		// Reads at most 8192 bytes per call, and the buffer grows only with data actually
		// received; a length of zero skips the loop and returns an empty array.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
			// End of stream before len bytes have arrived raises EOFException.
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	private static final int computeCheckSum(byte[] head) {
		int checkSum = 0;
		// XORs bytes 0..6; byte 7 is the checksum slot itself.
		for (int i = 0; i < (HEAD_LENGTH - 1); i++) {
			checkSum ^= (head[i] & 0xFF);
		}

		return checkSum;
	}

	/**
	 * Checks in order that the peer's source router differs from this router and that the peer
	 * targets this router and this linker. It then checks that the peer is the router and linker
	 * this linker expects and that the passphrase hashes agree; the first failed check throws.
	 */
	private void validateHandShake(HandShake shaker, Linker<?> linker) throws Exception {
		String tgtRouter = shaker.getTargetRouter();
		String tgtLinker = shaker.getTargetLinker();
		String passHash = shaker.getPassphraseHash();

		String srcRouter = shaker.getSrcRouter();
		String srcLinker = shaker.getSrcLinker();

		String routerName = linker.getRouterName();

		if (routerName.equals(srcRouter)) {
			throw new Exception("Dups router name:" + routerName);

		}

		// 验证router name
		if (!routerName.equals(tgtRouter)) {
			throw new Exception(String.format("Target router is %s,but opposite router is %s", tgtRouter, routerName));
		}

		// 验证linker name
		if (!linker.getName().equals(tgtLinker)) {
			throw new Exception(String.format("Target linker is %s,but opposite linker is %s", tgtLinker,
					linker.getName()));
		}

		// 验证src router
		if (!linker.getTargetRouter().equals(srcRouter)) {
			throw new Exception(String.format("Src router is %s,but opposite expect router is %s", srcRouter,
					linker.getTargetRouter()));
		}

		// 验证src linker
		if (!linker.getTargetLinker().equals(srcLinker)) {
			throw new Exception(String.format("Src linker is %s,but opposite expect linker is %s", srcLinker,
					linker.getTargetLinker()));
		}

		// 验证passhash
		String myPassHash = linker.getPassphraseHash();

		// Because && binds tighter than ||, this fails when exactly one hash is null or both are
		// set and differ; both null passes.
		if ((myPassHash != null) && (!myPassHash.equals(passHash))
				|| (passHash != null) && (!passHash.equals(myPassHash))) {
			throw new Exception("Passphrase is not be validate.");
		}
	}

}
