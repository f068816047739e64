/*
 * Receives a file delivered as byte messages and reassembles it on disk, with resume across runs.
 * The constructor picks a ".part" data file and a ".cfg" history file inside the target directory
 * and loads any earlier history. receive() registers the attempt with the server through a prepare
 * request and then calls doOpt, while the Rcver from getRunner writes each message at its own
 * offset and ReceivedHistoryManager records its sequence bit. When every bit is set, receive
 * checks the MD5, renames the ".part" file to its final name, tells the server the transfer ended,
 * and optionally writes an ".md5" file.
 */
package com.fensalor.mq.file.client.receive;

import com.fensalor.jms.client.SessionImpl;
import com.fensalor.jms.client.transport.reply.BooleanReply;
import com.fensalor.jms.client.transport.reply.ExceptionReply;
import com.fensalor.jms.client.transport.reply.VoidReply;
import com.fensalor.jms.util.JmsIOHelper;
import com.fensalor.mq.file.client.FileOperator;
import com.fensalor.mq.file.client.IFileOptListener;
import com.fensalor.mq.file.client.OutOfMaxReceiveTimesException;
import com.fensalor.mq.file.client.ReceiveFileException;
import com.fensalor.mq.file.client.protocol.request.EndReceiveFile;
import com.fensalor.mq.file.client.protocol.request.PrepareReceiveFile;
import com.fensalor.mq.util.FileUtils;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.util.FileUtil;
import com.fensalor.util.FixedBitSet;
import com.fensalor.util.Uuid;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class FileReceiverImpl extends FileOperator<FileReceivedResult>
		implements IFileReceiver {

	private final FileReceivedInfo info;

	private File file;

	private final File cfg;

	private final ReceivedHistoryManager mgr;

	/**
	 * Messages still to consume; Rcver workers share it, each claiming one by decrementing and
	 * stopping once it goes negative.
	 */
	private final AtomicInteger msgNum = new AtomicInteger();

	/**
	 * When false, each message write is followed by a disk sync of the data file.
	 */
	private volatile boolean fastWrite = true;
	
	public FileReceiverImpl(boolean isQuick, FileReceivedInfo info, long timeout,
			Connection connection) throws Exception {
		
		super(isQuick, timeout, connection);
		this.info = info;
		File dir = new File(info.getLocation());
		if (!dir.exists() && !dir.mkdirs()) {
			throw new ReceiveFileException("failed to create dir:"
					+ info.getLocation());
		}
		// For the name "a.txt" these are "a.txt.part" and "a.txt.cfg" in the location directory.
		file = resolveInDir(dir, info.getFileName() + RECEIVING_FILE_SUFFX);
		cfg = resolveInDir(dir, info.getFileName() + RECEIVING_CONFIG_SUFFX);

		if (file.exists() && file.isDirectory()) {
			throw new Exception("the file is a dir:" + file.getAbsolutePath());
		}
		if (cfg.exists() && cfg.isDirectory()) {
			throw new Exception("the file is a dir:" + cfg.getAbsolutePath());
		}
		// The manager opens the cfg file, and start() reads any earlier history from it, which
		// decides isRedeliver.
		this.mgr = new ReceivedHistoryManager(file, cfg, info.getFileUuid());
		this.mgr.start();
	}

	/**
	 * Rejects dir/name unless its canonical path lies under the directory's canonical path plus a
	 * trailing separator, so a name resolving outside via "../" throws. The added separator keeps
	 * a sibling such as "/data2" from matching the base "/data".
	 */
	private static File resolveInDir(File dir, String name) throws Exception {
		File f = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new ReceiveFileException("illegal file name:" + name);
		}
		return f;
	}

	public void setFastWrite(boolean fastWrite) {
		this.fastWrite = fastWrite;
	}
	
	public boolean isRedeliver() {
		return mgr.isRedeliver();
	}

	/**
	 * Sends the pool, file uuid, client id and current bit set, and returns the server's boolean;
	 * receive() treats false as exceeding the maximum receive times. An ExceptionReply or any
	 * other reply type becomes ReceiveFileException.
	 */
	private boolean prepare() throws ReceiveFileException {
		Serializable s;
		try {
			PrepareReceiveFile prr = new PrepareReceiveFile(info.getDesPool(),
					Uuid.fromString(info.getFileUuid()), mgr.getClientId(),
					mgr.getHistory());
			s = this.requestor.request(prr);
		} catch (ReceiveFileException e) {
			throw e;
		} catch (Exception e) {
			throw new ReceiveFileException("Error occured when sending request",
					e);
		}

		if (s instanceof BooleanReply) {
			return ((BooleanReply) s).getResult();
		} else if (s instanceof ExceptionReply) {
			throw new ReceiveFileException(
					"Error occured when preparing receiving file",
					((ExceptionReply) s).getCause());
		}

		throw new ReceiveFileException("the reply is not expected");
	}

	/**
	 * The rename and deletion of the history file happen before the server is told, so a failed
	 * rename leaves the history in place for a later resume.
	 */
	private void endReceiveFile() throws ReceiveFileException {
		Serializable s;
		try {

			String absolutePath = file.getAbsolutePath();
			// Strips the suffix by length: "/d/a.txt.part" minus ".part" gives "/d/a.txt". An
			// existing file of that name is deleted first so the rename has a free target.
			int index = absolutePath.length()
					- RECEIVING_FILE_SUFFX.length();
			String finishedFile = absolutePath.substring(0, index);
			File f = new File(finishedFile);
			if (f.exists() && !f.delete()) {
				throw new ReceiveFileException(
						"Failed to delete the file with the dups name:"
								+ file.getName());
			}
			if (file.renameTo(f)) {
				// saveMd5 runs after this and writes beside the final name.
				file = f;
			} else {
				throw new ReceiveFileException(
						"Failed to rename the file to:" + f.getAbsolutePath());
			}
			mgr.delete();
			EndReceiveFile edr = new EndReceiveFile(
					info.getDesPool(),
					Uuid.fromString(info.getFileUuid()),
					mgr.getClientId());
			
			s = this.requestor.request(edr);
		} catch (ReceiveFileException e) {
			throw e;
		} catch (Exception e) {
			throw new ReceiveFileException("Error occured when sending request",
					e);
		}

		if (s instanceof VoidReply) {
			return;
		} else if (s instanceof ExceptionReply) {
			throw new ReceiveFileException(
					"Error occured when end receiving file",
					((ExceptionReply) s).getCause());
		}

		throw new ReceiveFileException("the reply is not expected");
	}

	
	/**
	 * Synchronized, so one receiver runs one transfer at a time. Apart from the closed check,
	 * failures are stored in the returned result rather than thrown, and the history file is
	 * closed in every case.
	 */
	public synchronized FileReceivedResult receive() throws ReceiveFileException {
		if (closed)
			throw new ReceiveFileException("is closed.");
		FileReceivedResult rv = new FileReceivedResult(info);
		try {
			try {
				// A fresh start gets an empty bit set with one bit per message and a new random
				// client id; both are saved to the cfg file before the empty ".part" file is
				// created. A resume keeps the loaded history and client id.
				if (!isRedeliver()) {
					ReceivedHistory hisotry = new ReceivedHistory(
							new FixedBitSet(info.getTotalMsgNum()), info.getFileUuid(), Uuid
									.create().toString());
					mgr.setHistory(hisotry);
					mgr.saveHistory();
					if (!file.exists() && !file.createNewFile()) {
						throw new Exception("failed to create file:"
								+ file.getAbsolutePath());
					}
				}
				// When the server declines, both the history and the partial data are removed, so
				// the next attempt starts from scratch.
				if (!prepare()) {
					mgr.delete();
					FileUtils.delete(file);
					throw new OutOfMaxReceiveTimesException(
							"out of the max receive times:"
									+ info.getFileName());
				}

			} catch (Exception e) {
				throw new ReceiveFileException(
						"Error occured when prepare receiving file:"
								+ info.getFileName(), e);
			}

			int msgSize = (int) info.getMsgSize();
			// The read buffer is never larger than one message.
			ioBufferSize = msgSize < ioBufferSize ? msgSize : ioBufferSize;

			// Resumed progress is counted from the bits already set: with 10 messages of 1024
			// bytes and 4 bits set, the counter starts at 4096 and 6 messages remain.
			totalSizeOpt.set((long) msgSize * mgr.getHistory().cardinality());
			msgNum.set(info.getTotalMsgNum() - mgr.getHistory().cardinality());

			startSpeedController();

			// The listener gets its own result object, separate from the rv that is returned.
			startFileListener(new FileReceivedResult(info));

			String threadName = String.format("ft-rcv[%s]", info.getFileName());

			doOpt(threadName);

			// The MD5 is checked on the ".part" file before the rename; a mismatch is only
			// recorded in the result and does not stop the rename.
			if (mgr.isReceivedAll()) {
				rv.setMD5Result(checkMd5());				
				endReceiveFile();
				if (info.isDownloadWithMd5()) {
					saveMd5();
				}
			}

		} catch (Throwable t) {
			rv.setException(t);
		} finally {
			mgr.close();
		}
		// Listener and speed control are stopped after every outcome; then the final byte count
		// goes to the result and to the listener, if one is set.
		cancelFileListener();
		cancelSpeedCtrl();
		rv.setOptSize(totalSizeOpt.get());
		IFileOptListener listener = optListener;
		if (listener != null) {
			listener.stats(rv, 0L);
		}
		return rv;
	}

	protected Runnable getRunner() {
		return new Rcver();
	}

	/**
	 * Opens the data file and its own JMS session, subscribes to the file-pool destination with a
	 * selector on this file's uuid and client id, and writes messages until the shared count runs
	 * out or the receiver closes.
	 */
	private final class Rcver implements Runnable {

		public void run() {
			byte[] buff = new byte[ioBufferSize];

			Session session = null;
			RandomAccessFile randomFile = null;
			try {
				randomFile = new RandomAccessFile(file, "rw");
				session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

				Destination desSysDest = ((SessionImpl) session)
						.createExtDestination(String.format(
								"%s?unitId=%s&clientId=%s", info.getDesPool(),
								info.getFileUuid(), mgr.getClientId()),
								"FilePool");

				MessageConsumer consumer = session.createConsumer(desSysDest,
						"unitId='"
								+ info.getFileUuid()
								+ "'"
								+ "and clientId = '" + mgr.getClientId() + "'");
				
				// Each pass claims one slot before blocking in receive(); a null message still
				// uses up its slot.
				while (!closed && msgNum.decrementAndGet() >= 0) {
					Message msg = consumer.receive();
					if (null != msg) {
						sizeOptPerInterval.addAndGet(info.getMsgSize());
						writeFile(randomFile, (BytesMessage) msg, buff);
						sleep();
					}
				}
			} catch (Exception e) {
				// Failures are rethrown unchecked; the finally block releases the file and session
				// and counts down the latch when one is set.
				throw new RuntimeException("Error occured when rcving file.", e);
			} finally {
				IOUtils.closeIO(randomFile);
				JmsIOHelper.closeJMSResource(session);
				if (latch != null) {
					latch.countDown();
				}
			}
		}
	}

	/**
	 * Each message carries its byte offset in "file:msg_start" and its sequence number in
	 * "file:msg_seq". Growing the file to full size first lets messages land in any order, e.g.
	 * offset 2048 before 0 and 1024. The bit is recorded only after the bytes are written, and
	 * synced when fastWrite is false.
	 */
	private void writeFile(RandomAccessFile randomFile, BytesMessage msg,
			byte[] buff) throws Exception {
		long pos = msg.getLongProperty("file:msg_start");
		if (randomFile.length() != info.getFileSize()) {
			randomFile.setLength(info.getFileSize());
		}
		randomFile.seek(pos);
		int readSize = -1;
		while ((readSize = msg.readBytes(buff)) != -1) {
			randomFile.write(buff, 0, readSize);
		}
		// to guarantee data will be written to disk
		if (!fastWrite) {
			randomFile.getFD().sync();
		}
		mgr.updateHistory(msg.getIntProperty("file:msg_seq"),
				true);
		totalSizeOpt.addAndGet(msg.getBodyLength());
	}

	@Override
	public FileReceivedResult getCurrentStat() throws ReceiveFileException {
		FileReceivedResult fileReceivedResult = new FileReceivedResult(info);
		fileReceivedResult.setOptSize(totalSizeOpt.get());
		return fileReceivedResult;
	}


	/**
	 * Compares only when needMd5 is set. A missing expected MD5 gives noMd5; otherwise a
	 * case-insensitive match of the file's digest gives passed, and a mismatch gives noPassed.
	 */
	private MD5CheckResult checkMd5() throws Exception {
		MD5CheckResult result = MD5CheckResult.nocheck;
		if (needMd5) {
			if (info.getMd5() == null) {
				result = MD5CheckResult.noMd5;
			} else {
				String md5 = FileUtil.md5(file);				
				if (md5.equalsIgnoreCase(info.getMd5())){
					result = MD5CheckResult.passed;
				} else {
					result = MD5CheckResult.noPassed;
				}
			}
		}
		return result;
	}

	/**
	 * Writes the sender's MD5, not a computed one, as UTF-8 text to "<final file>.md5"; it does
	 * nothing when no MD5 was sent.
	 */
	private void saveMd5() throws Exception {
		String md5Str = info.getMd5();
		PrintWriter pw = null;
		if (md5Str != null) {
			File md5File = new File(file.getAbsolutePath() + ".md5");
			try {
				pw = new PrintWriter(md5File, "utf-8");
				pw.print(md5Str);
				pw.flush();
			} catch (Exception e) {
				throw new Exception("Error occured when saving md5 of file:"
						+ info.getFileName(), e);
			} finally {
				FileUtil.close(pw);
			}
		}
	}
}
