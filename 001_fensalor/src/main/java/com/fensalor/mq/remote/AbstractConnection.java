/*
 * Base for connections. It tracks closed state with an atomic flag and exposes a combined bit
 * state that subclasses feed through isReadable, isWritable and isConnected. Threads wait on or
 * are notified of state changes through a shared State object. Closing runs once: it calls the
 * subclass finalClose, publishes the closed bit and unregisters the management bean. The class
 * also holds a free-form attribute map and the connection direction.
 */
package com.fensalor.mq.remote;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.util.ConnectionCounter;
import com.fensalor.mq.remote.util.IMBean;
import com.fensalor.mq.remote.util.IStateNotifier;
import com.fensalor.mq.remote.util.MBeanUtil;
import com.fensalor.mq.remote.util.State;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectInstance;

public abstract class AbstractConnection extends ConnectionCounter
        implements IConnection, AbstractConnectionMBean, IMBean
{
    private static final long serialVersionUID = -592432181683325057L;

    private static final Logger logger =
        Env.env.getLogger(AbstractConnection.class);

    protected final State state;
    protected final AtomicBoolean closed =
        new AtomicBoolean(false);

    /**
     * 指示此连接的方向（客户端或服务器端模式）。
     */
    protected int direction;
    protected String closeReason = null;
    protected ObjectInstance objectInstance = null;

    protected AbstractConnection(Object owner, int direction) {
        super(owner);
        this.direction = direction;
        // The State asks this connection for getState, so waiters always see the live bits
        // computed from the subclass methods.
        this.state = new State(this) {
            @Override
            public int getState() {
                return AbstractConnection.this.getState();
            }
        };
    }

    protected void registerMBean() {
        // Registers at most once; later calls keep the first instance.
        if (this.objectInstance == null) {
            this.objectInstance = MBeanUtil.registerMBean(this);
        }
    }

    @Override
    public ObjectInstance getMBeanInstance() {
        return this.objectInstance;
    }

    @Override
    public String getMBeanName() {
        return MBeanUtil.getDefaultName(this);
    }

    /**
     * Being a ConcurrentHashMap, it accepts neither null keys nor null values, so setAttribute
     * with either throws NullPointerException.
     */
    protected final ConcurrentHashMap<Object, Object> attrs =
        new ConcurrentHashMap<Object, Object>();

    public Object getAttribute(Object key) {
        return attrs.get(key);
    }

    public Object setAttribute(Object key, Object value) {
        return attrs.put(key, value);
    }

    public void waitForConnected() throws IOException, InterruptedException {
        waitForConnected(-1);
    }

    public void waitForConnected(long timeout) throws IOException, InterruptedException {
        // 等待连接建立(8)或关闭(4)
        waitState(12, timeout);
        // Order matters. A closed connection reports its close reason first. Only a connection
        // that is still open but not connected, meaning the wait timed out, is closed here and
        // reported as a connect timeout.
        checkOpen();
        if (!isConnected()) {
            close();
            throw new IOException("Connect timeout.");
        }
    }

    public int getDirection() {
        return this.direction;
    }

    public void notifyStateChanged() {
        this.state.notifyStateChanged(getState());
    }

    @Override
    public void notifyStateChanged(int newState) {
        this.state.notifyStateChanged(newState);
    }

    /**
     * 状态位：1 可读，2 可写，8 已连接，4 已关闭。
     */
    @Override
    public int getState() {
        int result = 0;
        // Takes the inherited sync lock so the four checks are read together. Example: readable
        // and connected but not closed gives 1 | 8 = 9.
        this.sync.lock();
        try {
            if (isReadable())
                result |= 1;
            if (isWritable())
                result |= 2;
            if (isConnected())
                result |= 8;
            if (isClosed())
                result |= 4;
        } finally {
            this.sync.unlock();
        }
        return result;
    }

    /**
     * 关闭会话时的实际操作，需要继承类实现。
     */
    protected abstract void finalClose() throws Throwable;

    /**
     * 关闭这个会话。
     */
    public void close() {
        close(null);
    }

    public void close(String closeReason) {
        // compareAndSet lets only the first caller, across all threads, go on. Later calls return
        // at once and do not change the reason.
        if (!closed.compareAndSet(false, true))
            return;
        try {
            // Keeps the first non-null reason. A null reason leaves it unset, so checkOpen then
            // gives the plain message.
            if (this.closeReason == null && closeReason != null) {
                this.closeReason = closeReason;
            }
            // If finalClose throws, the error is logged and the closed-state notification is
            // skipped.
            finalClose();
            notifyStateChanged(4);
        } catch (Throwable e) {
            logger.ioErr(e);
        }
        // Runs after the try, whether or not finalClose threw.
        MBeanUtil.unregisterMBean(this.objectInstance);
    }

    /**
     * 检查是否打开，如果此连接已经关闭就抛出异常。
     */
    protected void checkOpen() throws IOException {
        // The else pairs with the inner if, so an open connection never throws. The reason appears
        // only if close recorded one.
        if (isClosed())
            if (this.closeReason == null)
                throw new IOException("connection or channel closed.");
            else
                throw new IOException("connection or channel closed, reason is " + closeReason);
    }

    public boolean isClosed() {
        return closed.get();
    }

    public boolean getState(int flag) {
        // True if any bit of flag is set. For example, getState(12) is true when the connection is
        // either connected or closed.
        return (getState() & flag) != 0;
    }

    public void addStateNotifier(IStateNotifier l) {
        this.state.addNotifier(l);
    }

    public void removeStateNotifier(IStateNotifier l) {
        this.state.removeNotifier(l);
    }

    public boolean waitState(int states, long timeout)
        throws InterruptedException
    {
        // states is a bit mask in the same layout as getState; waitForConnected passes 12.
        return this.state.waitFor(states, timeout);
    }

    public boolean waitState(int states)
        throws InterruptedException
    {
        return this.state.waitFor(states);
    }
}
