/*
 * Holds at most one live JMX connector from a provider and shares it between callers: connect
 * opens one only when none is held, disconnect closes and clears it, and the accessors throw
 * IllegalStateException while unconnected. The connector and its MBeanServerConnection are set and
 * cleared together under the sync lock.
 */
package com.fensalor.mq.jmx.connector;

import com.fensalor.mq.jmx.JMXConnectorProvider;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

/**
 * JMX连接器
 *
 */
public class ReusableJMXConnector {

	protected volatile JMXConnector connector;
	protected volatile MBeanServerConnection mbeanConnection;
	protected final JMXConnectorProvider provider;
	protected final Object sync = new Object();

	public ReusableJMXConnector(JMXConnectorProvider provider) {
		super();
		this.provider = provider;
	}
	
	/**
	 * 首次注册连接， 如果connector的状态为未连接，就建立连接，
	 * 否则，返回false.
	 * @return 是否建立连接，如果为false代表已经连接
	 */
	public boolean connect() throws Exception {
		try {
			synchronized (sync) {
					if (connector == null) {
						connector = provider.connect();
						mbeanConnection = connector.getMBeanServerConnection();
						return true;
					}else {
						return false;
					}
			}
		}catch(Exception ex) {
			// If the connector opened but getMBeanServerConnection failed, this closes it and
			// clears both fields so a later connect can retry; if opening itself failed, it does
			// nothing.
			disconnect();
			throw ex;
		}
	}
	
	/**
	 * 断开连接，如果状态形态为未断开连接，尝试关闭连接，
	 * 并且释放资源，设置状态为未连接
	 * @return 是否关闭了连接
	 */
	public boolean disconnect() {
		synchronized (sync) {
			if (connector == null) {
				return false;
			}
			try {
				connector.close();
			} catch (Exception e) {
				//disconnect不应该抛出异常
				return true;
			} finally {
				// Runs even when close fails, so the state always returns to unconnected.
				connector = null;
				mbeanConnection = null;
			}
		}
		return true;
	}
	
	/**
	 * 是否处于连接状态，如果连接器已经执行过connect方法并且还没有
	 * 执行disconnect方法，返回true
	 * @return 是否处于连接状态
	 */
	public boolean isConnected() {
		synchronized (sync) {
			return connector != null;
		}
	}
	
	protected void checkState() {
		if (!isConnected()) {
			throw new IllegalStateException("Unconnected.");
		}
	}
	
	/**
	 * 获取当前正连接的JMX连接器
	 * @return 连接器
	 * @exception 如果还未连接就抛出IllegalStateException
	 */
	public JMXConnector getJMXConnector() {
		checkState();
		return connector;
	}
	
	/**
	 * 获取远程的服务入口
	 * @return
	 */
	public MBeanServerConnection getMBeanServerConnection() {
		checkState();
		return mbeanConnection;
	}
	
}
