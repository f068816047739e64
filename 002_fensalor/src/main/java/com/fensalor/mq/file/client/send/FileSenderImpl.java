/*
 * Sends one local file to a remote pool as a numbered series of bytes messages, and resumes an
 * earlier partial transfer when one is recorded. send() uses FileSentInfoManager to choose between
 * resuming and starting fresh, asks the server through prepare() for the chunk size and any bitset
 * of chunks already delivered, then wraps that bitset in a SentHistoryManager that every Sender
 * runner shares. Each Sender claims the next unsent sequence number, reads that slice of the file
 * in readFile, stamps it with the file:* properties and publishes it, while totalSizeOpt tracks
 * progress.
 */
package com.fensalor.mq.file.client.send;

import com.fensalor.jms.client.ConnectionImpl;
import com.fensalor.jms.client.SessionImpl;
import com.fensalor.jms.client.transport.reply.ExceptionReply;
import com.fensalor.jms.client.transport.reply.SerializableObjectReply;
import com.fensalor.jms.message.BytesMessageImpl;
import com.fensalor.jms.util.JmsIOHelper;
import com.fensalor.mq.file.client.FileOperator;
import com.fensalor.mq.file.client.FilePrepareSentInfo;
import com.fensalor.mq.file.client.ReceiveFileException;
import com.fensalor.mq.file.client.SendFileException;
import com.fensalor.mq.file.client.protocol.request.PrepareSendFile;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.util.FixedBitSet;
import com.fensalor.util.Uuid;

import java.io.RandomAccessFile;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public final class FileSenderImpl extends FileOperator<FileSentResult> implements IFileSender {

	/**
	 * Holds the on-disk resume record; it is built in the constructor from the caller's info.
	 */
	private FileSentInfoManager infoMgr;
	private FileSentInfo info;
	/**
	 * Created anew on each send() call, once the server has supplied the delivery history.
	 */
	private SentHistoryManager sentMgr;

	public FileSenderImpl(boolean needMd5, FileSentInfo info, long timeout, Connection conn) throws Exception {
		super(needMd5, timeout, conn);
		this.info = info;
		// The router must be set before FileSentInfoManager is built, because the resume record's
		// key is hashed from it.
		if (conn instanceof ConnectionImpl)
			info.setSrcRouter(((ConnectionImpl) conn).getRouter());
		if (needMd5 && StringUtils.isEmpty(info.getMd5()))
			throw new SendFileException("the value of md5 is illegal");
		this.infoMgr = new FileSentInfoManager(info);
	}

	@Override
	public FileSentResult getCurrentStat() throws ReceiveFileException {
		// Gives a snapshot of progress that other threads can read while a send is running.
		FileSentResult r = new FileSentResult(info);
		r.setOptSize(totalSizeOpt.get());
		return r;
	}

	/**
	 * @return if the sent file is can be redelivered.
	 */
	@Override
	public boolean isRedeliver() {
		// A resume is allowed only if a stored record exists and the file is unchanged: the same
		// md5 when md5 is in use, otherwise the same last-modified time.
		boolean b = false;
		if (infoMgr.isRedeliver()) {
			FileSentInfo info_ = infoMgr.getFileSentInfo();
			if (!needMd5)
				b = (info_.getLastModified() == info.getLastModified()); // long
			else
				b = info_.getMd5().equals(info.getMd5());
		}
		return b;
	}

	@Override
	public synchronized FileSentResult send() throws SendFileException {
		if (closed)
			throw new SendFileException("is closed.");
		boolean redeliver = isRedeliver();
		if (redeliver) {
			// Resuming reuses the stored uuid, start time, chunk size and count, so the receiver
			// can match the new messages to the earlier ones.
			info = infoMgr.getFileSentInfo();
		} else {
			infoMgr.setFileSentInfo(info);
			info.setUuid(Uuid.create());
			info.setStartTime(System.currentTimeMillis());
		}
		FileSentResult r = new FileSentResult(info);
		try {
			FilePrepareSentInfo prepareInfo = null;
			try {
				prepareInfo = prepare(); // preparing send
				if (!redeliver) {
					long fileSize = info.getFileSize();
					info.setMsgSize(prepareInfo.getMsgSize());

					long msgSize = info.getMsgSize();

					// Rounds up to whole messages: fileSize 10 and msgSize 4 give 10/4+1 = 3,
					// fileSize 8 gives 2, and an empty file still gives 1 message.
					long msgNum = ((fileSize % msgSize == 0) && fileSize != 0) ? (fileSize / msgSize)
							: ((fileSize / msgSize) + 1);

					info.setMsgNum((int) msgNum);
					// The record is saved only after msgNum is known, so a later resume finds a
					// complete layout.
					infoMgr.save();
				}

			} catch (Exception e) {
				throw new SendFileException("Error occured when prepare sending file.", e);
			}
			int msgSize = (int) info.getMsgSize();
			// Caps the read buffer at one message, so a single read never takes more than a
			// message holds.
			ioBufferSize = msgSize < ioBufferSize ? msgSize : ioBufferSize;

			FixedBitSet his = null;
			if (prepareInfo.quireHistory() == null)
				his = new FixedBitSet(info.getMsgNum());
			else
				his = prepareInfo.quireHistory();
			sentMgr = new SentHistoryManager(his);
			// Progress starts at the chunks already delivered: with 3 chunks done and msgSize 4,
			// it starts at 12.
			totalSizeOpt.set(his.cardinality() * info.getMsgSize());
			startSpeedController();
			startFileListener(new FileSentResult(info));
			doOpt(String.format("ft-snd[%s]", info.getFileName()));
			// The resume record is removed only once every message is sent; on failure or cancel
			// it stays for the next attempt.
			if (sentMgr.isSentAll())
				infoMgr.delete();

		} catch (Throwable e) {
			// Any failure is reported in the result instead of being thrown, so the listeners
			// below are still cancelled.
			r.setException(e);
		}
		cancelFileListener();
		cancelSpeedCtrl();
		r.setOptSize(totalSizeOpt.get());
		if (optListener != null)
			optListener.stats(r, 0);
		return r;
	}

	private final class Sender implements Runnable {

		@Override
		public void run() {
			// Each runner has its own buffer, session and file handle; only sentMgr and the
			// counters are shared.
			byte[] bb = new byte[ioBufferSize]; // buffer
			RandomAccessFile accessFile = null;
			Session session = null;
			try {
				session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

				accessFile = new RandomAccessFile(info.getFilePath(), "r");

				MessageProducer produer = session.createProducer(((SessionImpl) session).createExtDestination(
						info.getDesPool(), "FilePool"));

				while (!closed) {
					Message msg = readFile(accessFile, bb);
					if (msg != null) {
						// send
						produer.send(msg);
						// stats
						sizeOptPerInterval.addAndGet(info.getMsgSize());
						totalSizeOpt.addAndGet(info.getMsgSize());
						// A chunk is marked sent only after the producer has accepted it, so a
						// failure leaves it to be sent on a later resume.
						sentMgr.updateSet(msg.getIntProperty("file:msg_seq"), true);
						sleep();
					} else {
						break;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("Error occured when snding file.", e);
			} finally {
				JmsIOHelper.closeJMSResource(session);
				IOUtils.closeIO(accessFile);
				// Counted down in every case, including failure, so a thread waiting on the latch
				// is not left blocked.
				if (latch != null)
					latch.countDown();
			}
		}
	}

	private FilePrepareSentInfo prepare() throws SendFileException {
		SerializableObjectReply r = null;
		try {
			// The uuid is sent so the server can return the history of an earlier transfer with
			// the same id.
			PrepareSendFile request = new PrepareSendFile(info.getUuid(), info.getDesPool(), info.getFileSize());
			Serializable object = requestor.request(request);
			if (object instanceof SerializableObjectReply)
				r = (SerializableObjectReply) object;
			else if (object instanceof ExceptionReply)
				throw new SendFileException("Error occured when preparing send file",
						((ExceptionReply) object).getCause());
			else
				throw new SendFileException("the reply is not expected");
		} catch (SendFileException e) {
			throw e;
		} catch (Exception e) {
			throw new SendFileException("Error occured when sending request", e);
		}

		// Reached only when the reply was a SerializableObjectReply, since every other branch
		// throws.
		return (FilePrepareSentInfo) r.getResult();
	}

	private void initMessageProperties(Message msg, int messageSeq) throws JMSException {
		msg.setStringProperty("file:file_remark", info.getRemark());
		msg.setStringProperty("file:file_name", info.getFileName());
		msg.setLongProperty("file:file_size", info.getFileSize());
		msg.setStringProperty("file:file_uid", info.getUuid().toString());
		msg.setIntProperty("file:msg_num", info.getMsgNum());
		msg.setIntProperty("file:msg_seq", messageSeq);
		msg.setLongProperty("file:msg_size", info.getMsgSize());
		msg.setStringProperty("file:sender", info.getSender());
		msg.setStringProperty("file:src_router", info.getSrcRouter());
		msg.setLongProperty("file:start_time", info.getStartTime());
		if (needMd5) {
			msg.setBooleanProperty("file:has_md5", true);
			msg.setStringProperty("file:file_md5", info.getMd5());
		} else {
			msg.setBooleanProperty("file:has_md5", false);
		}
	}

	private Message readFile(RandomAccessFile file, byte[] bb) throws Exception {

		int messageSeq = sentMgr.nextMessage();
		if (messageSeq == -1) // send finish.
			return null;

		long msgSize = info.getMsgSize();
		long point = messageSeq * msgSize;
		// The last sequence number ends at the file size, so a short final chunk is allowed; for
		// seq 2, msgSize 4 and fileSize 10 this reads bytes 8 to 10.
		long end_point = messageSeq == sentMgr.getSetSize() - 1 ? info.getFileSize() : point + msgSize;
		file.seek(point);

		BytesMessageImpl msg = new BytesMessageImpl();
		msg.setLongProperty("file:msg_start", point);

		while (point < end_point) {
			int ls_ = file.read(bb);
			int len = (int) (end_point - point);
			// When fewer bytes remain than the buffer holds, only the remaining count is taken, so
			// the message stops at end_point.
			ls_ = (len < ioBufferSize) ? len : ls_; // last chunk
			point += ls_;
			msg.writeBytes(bb, 0, ls_);
		}
		initMessageProperties(msg, messageSeq); // initialize properties
		return msg;
	}

	@Override
	protected Runnable getRunner() {
		return new Sender();
	}
}
