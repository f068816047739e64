/*
 * A logical channel carried over a ChannelConnection, known by its local channelId and the peer's
 * remoteChannelId. Incoming blocks fill Input, whose readable notification wakes the receiver
 * actor to run recvCommands. That method decodes one Command and dispatches it: requests go to the
 * processor and get a response, responses complete the matching RequestFuture through
 * RequestManager, and all other commands go to processor.processCommand. Outgoing commands pass
 * the checks in sendCommand0 into Output, which stamps both ids in every block header and tells
 * the connection that data is pending. Input is processed only after connect() supplies the remote
 * id, and sending works only once the channel is connected.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.AbstractLock;
import com.fensalor.mq.remote.util.IOUtil;
import com.fensalor.mq.remote.util.IStateNotifier;
import com.fensalor.mq.remote.util.LinkedEntry;
import com.fensalor.mq.remote.util.TaskActor;
import com.fensalor.mq.remote.util.databuffer.Block;
import com.fensalor.mq.remote.util.databuffer.BlockQueue;
import com.fensalor.mq.remote.util.databuffer.ReceiveBuffer;
import com.fensalor.mq.remote.util.databuffer.SendBuffer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectInstance;

public class RemoteChannel extends AbstractConnection implements RemoteChannelMBean {
	public static final boolean DEBUG = false;
	private final static Logger logger = Env.env.getLogger(RemoteChannel.class);
	@Override
	public String toString() {
		return "channel(id=" + channelId + ",remote=" + remoteChannelId + ")";
	}

	/**
	 * The compareAndSet makes the state notification and the connection callback fire only on the
	 * first transition; nothing in this class sets the flag back to false.
	 */
	void outputReady() {
		if (outputReady.compareAndSet(false, true)) {
			notifyStateChanged();
			conn.notifyChannelOutput(this);
		}
	}

	/**
	 * Set by the receiver on its first run after connect(); sendCommand0 rejects all sends until
	 * then.
	 */
	protected volatile boolean connected = false;
	/**
	 * Set by connect(); until then recvCommands returns false without touching the input buffer.
	 */
	protected volatile boolean will_connect = false;
	protected final AtomicBoolean peerClosed = new AtomicBoolean(false);
	protected final RemoteChannel.Input input = new RemoteChannel.Input(AbstractLock.createSimpleLock());
	protected final RemoteChannel.Output output = new RemoteChannel.Output(AbstractLock.createSimpleLock());
	LinkedEntry<RemoteChannel> outputEntry = new LinkedEntry<RemoteChannel>(this);
	protected final ChannelConnection conn;
	int channelId;
	/** 建立channel连接前, remoteChannelId为-1 */
	int remoteChannelId = -1;
	protected final IChannelProcessor processor;
	protected final TaskActor receiver;
	public final static int MIN_PRIORITY = 0;
	public final static int MAX_PRIORITY = 10;
	/**
	 * Midpoint of the range: (10 - 0) / 2 = 5.
	 */
	public final static int NORMAL_PRIORITY = (MAX_PRIORITY - MIN_PRIORITY) / 2;
	protected int priority = NORMAL_PRIORITY;

	@Override
	public String getMBeanName() {
		// The identity hash in hex keeps two channels of the same protocol on one connection from
		// sharing an MBean name.
		return conn.getMBeanName() + ",channel=" + getProtocolName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	private AtomicBoolean outputReady = new AtomicBoolean(false);

	boolean isOutputReady() {
		return outputReady.get();
	}

	private final RequestManager reqMgr = new RequestManager();

	RemoteChannel(ChannelConnection conn, IChannelProcessor processor, int channelId) {
		super(null, channelId); // register later.
		this.conn = conn;
		this.processor = processor;
		// The receiver actor runs recvCommands for each execution; its cleanup completes every
		// pending request with canceledResponse when the receiver is closed.
		this.receiver = new TaskActor() {
			// 此方法在receiver中调用
			@Override
			protected boolean executeTasks() {
				return recvCommands();
			}

			@Override
			protected void cleanup() {
				reqMgr.close(Response.canceledResponse);
			}
		};
		this.receiver.notifyExcute();
		registerMBean();
	}

	void initialize() {
		processor.initialize(this);
	}

	/**
	 * 处理从远端收到的一个命令
	 */
	protected boolean recvCommands() {
		if (!will_connect) {
			return false;
		}
		// 触发connect事件
		if (!connected) {
			// The flag is set before onChannelConnected so the processor can already send from
			// inside that callback, because sendCommand0 checks isConnected.
			connected = true;
			processor.onChannelConnected(this);
			// 此方法触发connected事件(notifyChanged)
			notifyStateChanged();
		}
		// A null queue means there is no command to decode, so the actor gets false.
		BlockQueue queue = input.get();
		if (queue == null) {
			return false;
		}
		try {
			Command cmd = new Command(queue);
			try {
				processCommand(cmd);
			} finally {
				// Released in finally so the blocks go back even when processing throws; the async
				// request path works on a detached copy and releases it separately.
				cmd.release();
			}
		} catch (Exception e) {
			logger.error(e);
			processor.onChannelError(this, e);
		}
		return true;
	}

	/**
	 * Writes the RESULT_OK status byte first and lets the processor append the payload. If the
	 * processor returns false or throws, the partial builder is finished and released and a fresh
	 * response is built. That response carries REQUEST_NOT_PROCESSED when nothing was thrown, or
	 * SERVICE_ERROR with the exception text, followed by the error string. The response keeps the
	 * incoming command code and request id so the peer can match it.
	 */
	void processRequest(Command cmd) throws IOException {
		CommandBuilder res = createResponse(cmd.getCommand(), cmd.getRequestId());
		boolean processed = false;
		String err = null;
		try {
			res.writeByte(Response.RESULT_OK);
			processed = processor.processRequest(this, cmd, res);
		} catch (Exception e) {
			logger.debug(e);
			err = e.toString();
		}
		if (!processed) {
			res.finish().release();
			res = createResponse(cmd.getCommand(), cmd.getRequestId());
			if (err == null) {
				res.writeByte(Response.REQUEST_NOT_PROCESSED);
			} else {
				res.writeByte(Response.SERVICE_ERROR);
			}
			res.writeString(err);
		}
		sendResponse(res);
	}

	void processCommand(final Command cmd) throws IOException {
		if (cmd.isRequest()) {
			if (processor instanceof IAsyncRequestProcessor) {
				// The original command is released in recvCommands as soon as this returns, so the
				// worker thread needs its own detached copy. The worker releases it in its finally
				// block, or it is released here if the thread cannot be started.
				final Command detachedCommand = cmd.detach();
				try {
					Env.env.startThread(new Runnable() {
						public void run() {
							try {
								processRequest(detachedCommand);
							} catch (Exception e) {
								logger.error(e);
								// On the async path a failed request closes the whole channel,
								// whereas on the receiver path errors only reach onChannelError.
								close(e.toString());
							} finally {
								detachedCommand.release();
							}
						}
					});
				} catch (Exception e) {
					detachedCommand.release();
					throw IOUtil.createIOException(e);
				}
			} else {
				processRequest(cmd);
			}
		} else if (cmd.isResponse()) {
			// Removing the future before completing it means a late or duplicate response for the
			// same id finds nothing and is only logged.
			RequestFuture future = reqMgr.remove(cmd.getRequestId());
			if (future == null) {
				logger.debug("request id " + cmd.getRequestId() + " not exists, may be canceled.");
			} else {
				try {
					// Decodes the status byte that processRequest wrote. OK passes the detached
					// rest of the command as the result, and NOT_PROCESSED uses the shared
					// constant. Any other code reads the error string and wraps it in an
					// IOException, and a decode failure becomes SYSTEM_ERROR.
					int result = cmd.readUnsignedByte();
					if (result == Response.RESULT_OK) {
						future.setResponse(new Response(result, cmd.detach(), null));
					} else if (result == Response.REQUEST_NOT_PROCESSED) {
						future.setResponse(Response.notProcessedResponse);
					} else {
						String err = cmd.readString();
						future.setResponse(new Response(result, null, new IOException(err)));
					}
				} catch (Exception e) {
					future.setResponse(new Response(Response.SYSTEM_ERROR, null, e));
				}
			}
		} else {
			processor.processCommand(this, cmd);
		}
	}

	@Override
	public ObjectInstance getConnectionObjectInstance() {
		return conn.getMBeanInstance();
	}

	public ChannelConnection getConnection() {
		return conn;
	}

	public IChannelProcessor getProcessor() {
		return processor;
	}

	public String getProtocolName() {
		return processor.getProtocolName();
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * 设置优先级.
	 */
	public void setPriority(int priority) {
		// Accepts 0 to 10 inclusive; setting the current value again returns without notifying the
		// connection.
		if ((priority < MIN_PRIORITY) || (priority > MAX_PRIORITY)) {
			throw new RuntimeException("invalid priority");
		} else if (this.priority == priority) {
			return;
		}
		this.priority = priority;
		conn.notifyChannelPriorityChanged(this);
	}

	public int getChannelId() {
		return channelId;
	}

	public int getRemoteChannelId() {
		return remoteChannelId;
	}

	public boolean isPeerClosed() {
		return peerClosed.get();
	}

	void peerClosed() {
		// Only the first peer close triggers close().
		if (peerClosed.compareAndSet(false, true)) {
			close();
		}
	}

	void connect(int remoteId) {
		// The remote id is written before the volatile will_connect, so a receiver that sees
		// will_connect true also sees the id.
		this.remoteChannelId = remoteId;
		this.will_connect = true;
		receiver.notifyExcute();
	}

	public int getSendBufferSize() {
		return output.getSendBufferSize();
	}

	public void setSendBufferSize(int size) {
		output.setSendBufferSize(size);
		notifyStateChanged();
	}

	public int getSendBufferDataSize() {
		return output.getDataSize();
	}

	public int getReceiveBufferDataSize() {
		return input.getDataSize();
	}

	/**
	 * 创建一个responseCommand
	 */
	CommandBuilder createResponse(int cmd, long requestId) throws IOException {
		// Reuses the request id of the incoming request so the peer's RequestManager can find the
		// waiting future.
		return new CommandBuilder(conn.blockCache, cmd, 16, requestId);
	}

	void sendResponse(CommandBuilder cmd) throws IOException {
		if (!cmd.isResponse()) {
			throw new IOException("not a response command.");
		}
		sendCommand0(cmd);
	}

	/**
	 * 创建一个requestCommand. 发送requestCommand请使用sendRequest.
	 */
	public CommandBuilder createRequest(int cmd) throws IOException {
		// Request ids come from this channel's RequestManager sequence, starting at 1.
		return new CommandBuilder(conn.blockCache, cmd, 8, reqMgr.nextRequestId());
	}

	/**
	 * 发送requestCommand
	 */
	public RequestFuture sendRequest(CommandBuilder cmd, long timeout, IRequestCallback callback) throws IOException {
		if (!cmd.isRequest()) {
			throw new IOException("not a request command.");
		}
		// Registers the future before sending so a fast response already finds it; if the send
		// throws, cancel() completes it with canceledResponse and removes it from the manager.
		RequestFuture future = reqMgr.registerRequest(cmd.getRequestId(), timeout, callback);
		boolean success = false;
		try {
			sendCommand0(cmd);
			success = true;
		} finally {
			if (!success) {
				future.cancel();
			}
		}
		return future;
	}

	/**
	 * 创建一个普通Command 如果需要发送的是request命令或者response命令, 请使用sendRequest()或者sendResponse()
	 */
	public CommandBuilder createCommand(int cmd) throws IOException {
		return new CommandBuilder(conn.blockCache, cmd, 0, 0);
	}

	/**
	 * 发送一个普通命令 如果需要发送的是request命令或者response命令, 请使用sendRequest()或者sendResponse()
	 */
	public void sendCommand(CommandBuilder cmd) throws IOException {
		if (cmd.isRequest() || cmd.isResponse()) {
			throw new IOException("invalid command type, no request or response allowed.");
		}
		sendCommand0(cmd);
	}

	void sendCommand0(CommandBuilder cmd) throws IOException {
		// Not being connected is checked first, so a channel that was never connected reports that
		// even after it is closed.
		if (!isConnected()) {
			throw new IOException("channel not connected.");
		} else if (isClosed()) {
			throw new IOException("channel closed.");
		}
		output.appendCommand(cmd);
	}

	@Override
	protected void finalClose() throws Throwable {
		input.release();
		output.release();
		processor.onChannelClosed(this);
		conn.notifyChannelClosed(this);
		receiver.close();
	}

	public void addStateNotifier(IStateNotifier notifier) {
		state.addNotifier(notifier);
	}

	public void removeStateNotifier(IStateNotifier notifier) {
		state.removeNotifier(notifier);
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isReadable() {
		return input.isReadable();
	}

	@Override
	public boolean isWritable() {
		// Writable needs all four conditions: open, connected, output announced ready and room in
		// the send buffer.
		return (!isClosed()) && connected && outputReady.get() && output.isWritable();
	}

	class Input extends ReceiveBuffer {
		public Input(Object recvLock) {
			super(recvLock);
		}

		@Override
		protected void notifyReadable() {
			// Signals a state change and wakes the receiver so recvCommands picks up the new data.
			notifyStateChanged(1);
			receiver.notifyExcute();
		}

		@Override
		public void appendBlock(Block block) {
			// Records the block's readable byte count through append_input before the buffer takes
			// the block.
			append_input(block.readAvaiable());
			super.appendBlock(block);
		}
	}

	class Output extends SendBuffer {
		public Output(Object recvLock) {
			super(recvLock, Config.CHANNEL_DEFAULT_BUFFER_SIZE);
		}

		@Override
		protected void notifyReadable() {
			// Tells the connection that this channel has queued output to send.
			conn.notifyChannelOutput(RemoteChannel.this);
		}

		@Override
		public void appendInput(BlockQueue queue) {
			append_output(queue.size());
			super.appendInput(queue);
		}

		@Override
		protected void notifyWritable() {
			notifyStateChanged(2);
		}

		@Override
		protected void initHeader(Block block) {
			// Every outgoing block carries both ids; commands from sendCommand0 are only accepted
			// once connected, which comes after connect() has set remoteChannelId.
			block.setChannelId(channelId);
			block.setRemoteId(remoteChannelId);
		}
	}
}
