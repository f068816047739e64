/*
 * Wraps an MBeanServerConnection obtained over JMXRPC and forwards each interface call unchanged
 * to it. Only the two addNotificationListener methods add behaviour, logging their arguments at
 * debug level first. release hands the wrapped connection to RPC.releaseStub; ClientConnector
 * calls it when closing and when a connect attempt fails.
 */
package com.fensalor.mq.remote.jmx.amqrpc;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;
import com.fensalor.mq.remote.rpc.RPC;

import java.io.IOException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class MBeanClient implements MBeanServerConnection
{
	  static final Logger logger = Env.env.getLogger(MBeanClient.class);
	  /**
	   * Set once by the constructor, with no null check, so every delegated call fails if it was
	   * given null.
	   */
	  MBeanServerConnection server;
	  
	  public MBeanClient(MBeanServerConnection server)
	  {
		  this.server = server;
	  }
	  
	  @Override
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException
	{
		// The message string is built before debug is called. A null listener throws
		// NullPointerException here, at getClass, before anything reaches the server.
		logger.debug("addNotificationListener(" + name + ", " + listener.getClass().getName() + ", " + filter + ","+ handback +")");
		// The listener object itself is forwarded; JMXRPCServer treats NotificationListener as a
		// remote interface, so it travels by reference.
		server.addNotificationListener(name, listener, filter, handback);
	}

	@Override
	public void addNotificationListener(ObjectName name, ObjectName listenerName, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException
	{
		// Logs the ObjectName listener directly, since it has no class name to report.
		logger.debug("addNotificationListener("+ name +"," + listenerName + "," + filter + ", " + handback + ")");
		server.addNotificationListener(name, listenerName, filter, handback);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException
	{
		// All four createMBean overloads pass their arguments straight through and return the
		// server's ObjectInstance.
		return server.createMBean(className, name, params, signature);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException
	{
		return server.createMBean(className, name, loaderName, params, signature);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException
	{
		return server.createMBean(className, name, loaderName);
	}

	@Override
	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException
	{
		return server.createMBean(className, name);
	}

	@Override
	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException
	{
		return server.getAttribute(name, attribute);
	}

	@Override
	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, IOException
	{
		return server.getAttributes(name, attributes);
	}

	@Override
	public String getDefaultDomain() throws IOException
	{
		return server.getDefaultDomain();
	}

	@Override
	public String[] getDomains() throws IOException
	{
		return server.getDomains();
	}

	@Override
	public Integer getMBeanCount() throws IOException
	{
		return server.getMBeanCount();
	}

	@Override
	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
	{
		return server.getMBeanInfo(name);
	}

	@Override
	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException
	{
		return server.getObjectInstance(name);
	}

	@Override
	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException
	{
		// params and signature pass through as given; JMX pairs them by index, so their lengths
		// are expected to match.
		return server.invoke(name, operationName, params, signature);
	}

	@Override
	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, IOException
	{
		return server.isInstanceOf(name, className);
	}

	@Override
	public boolean isRegistered(ObjectName name) throws IOException
	{
		return server.isRegistered(name);
	}

	@Override
	public Set queryMBeans(ObjectName name, QueryExp query) throws IOException
	{
		// Returns the server's raw Set unchanged; no copy or element typing is done here.
		return server.queryMBeans(name, query);
	}

	@Override
	public Set queryNames(ObjectName name, QueryExp query) throws IOException
	{
		return server.queryNames(name, query);
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		// Unlike the add methods, the four remove overloads log nothing and only delegate.
		server.removeNotificationListener(name, listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		server.removeNotificationListener(name, listener);
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		server.removeNotificationListener(name, listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException
	{
		server.removeNotificationListener(name, listener);
	}

	@Override
	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException
	{
		server.setAttribute(name, attribute);
	}

	@Override
	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, IOException
	{
		return server.setAttributes(name, attributes);
	}

	@Override
	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, IOException
	{
		server.unregisterMBean(name);
	}

	/**
	 * Releases only the wrapped connection. ClientConnector releases its own JMXRPC stub
	 * separately, after calling this.
	 */
	public void release() {
		RPC.releaseStub(server);
	}
}
