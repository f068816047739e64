package com.fensalor.mq.container;

import com.fensalor.mq.bootstrap.Bootstrap;

import java.util.Collection;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * 微容器接口，通过它可以实现托管Mbean的注册与角色控制。增加了一个与MBeanServer的完全兼容性
 * 
 */
public interface MQMicroContainer extends MBeanServer {

	/**
	 * 启动整个微容器<br>
	 * 
	 * @return true 启动成功；false 启动失败
	 * @throws MQContainerException
	 *             如果系统加载失败
	 */
	public boolean start() throws MQContainerException;

	/**
	 * 停止整个微容器<br>
	 * 
	 * @return true 停止成功；false 停止失败
	 * @throws MQContainerException
	 *             如果系统停止失败
	 */
	public boolean stop() throws MQContainerException;

	/**
	 * 卸载整个微容器<br>
	 * 
	 * @throws MQContainerException
	 *             如果系统卸载失败
	 */
	public void unregister() throws MQContainerException;

	/**
	 * 获取相应的启动加载器
	 * 
	 * @return Bootstrap 
	 */
	public Bootstrap getBootstrap();
	
	/**
	 * 判断某个模块是否已经注册到内部
	 * 
	 */
	public boolean isInContainer(ObjectName name);

	/**
	 * 得到托管的Mbean对象
	 * 
	 * @param name  Mbean名称
	 * @return 托管对象
	 * @throws MQContainerException 如果获取发生异常
	 */
	public Object getManagedObject(ObjectName name) throws MQContainerException;

	/**
	 * 获取框架核心
	 * 
	 * @return 框架核心
	 */
	public MXArchitecture getMXArchitecture();

	/**
	 * 注册一个需要加强的标准Mbean和托管模块
	 * 
	 * @param mBean 注册MBean
	 * @param name 注册名称
	 * @return MBean实例
	 */
	public ObjectInstance registerMBean(Object mBean, ObjectName name);

	/**
	 * 注册一个需要加强的标准Mbean和托管模块，如果编号所对应的Mbean托管模块已经存在，操作被忽略<br>
	 * 
	 * @param mBean 注册MBean
	 * @param name 注册名称
	 * @return MBean实例
	 */
	public ObjectInstance registerMBeanIfAbsent(Object mBean, ObjectName name)
			;

	/**
	 * 注销一个Mbean托管模块<br>
	 * 
	 * @param name 注册名称
	 */
	public void unregisterMBean(ObjectName name);

	/**
	 * 注销一个Mbean托管模块<br>
	 * 
	 * @param name 注册名称
	 * @return true 注销成功；false 注销失败
	 */
	public boolean unregisterMBeanIfPresent(ObjectName name);

	/**
	 * 启动一个Mbean<br>
	 * 
	 * @param name
	 *            Mbean名称
	 * @throws MQContainerException
	 *             如果启动失败
	 */
	public void startMBean(ObjectName name) throws MQContainerException;

	/**
	 * 停止一个Mbean<br>
	 * 
	 * @param name
	 *            Mbean名称
	 * @throws MQContainerException
	 *             如果停止失败
	 */
	public void stopMBean(ObjectName name) throws MQContainerException;

	/**
	 * 启动多个Mbean
	 * 
	 * @param destination
	 *            所要启动Mbean列表
	 * @throws MQContainerException
	 *             如果启动失败
	 */
	public void startMBean(Set<ObjectName> destination)
			throws MQContainerException;

	/**
	 * 在多个Mbean上调用同一个操作
	 */
	public void invoke(Collection<ObjectName> destination, String operation, Object[] params, String[] signature);

	/**
	 * 停止多个Mbean
	 * 
	 * @param destination
	 *            所要停止Mbean列表
	 * @throws MQContainerException
	 *             如果停止失败
	 */
	public void stopMBean(Set<ObjectName> destination)
			throws MQContainerException;

	/**
	 * 重启一个Mbean
	 * 
	 * @param name
	 *            Mbean名称
	 * @throws MQContainerException
	 *             如果重启失败
	 */
	public void restartMBean(ObjectName name) throws MQContainerException;

	/**
	 * 删除一个服务MBean
	 * 
	 * @param name
	 *            Mbean名称
	 * @throws MQContainerException
	 *             如果删除失败
	 */
	public void removeMBean(ObjectName name) throws MQContainerException;

	/**
	 * 获取服务接口
	 * 
	 * @param <T>
	 *            服务接口类型
	 * @param destination
	 *            服务对象名称
	 * @param interfaceClass
	 *            服务接口class
	 * @return 服务接口
	 * @throws MQContainerException
	 */
	public <T> T getMBeanInterface(ObjectName destination,
			Class<T> interfaceClass) throws MQContainerException;
	
	/**
	 * 注册一个Listener，监听容器内模块的注册
	 * @param listener 注册监听器
	 */
	public void addRegistrationListener(RegistrationListener listener);
}
