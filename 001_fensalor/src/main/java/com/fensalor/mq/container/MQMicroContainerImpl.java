/*
 * Implements a container over a supplied MBeanServer that registers MBeans, keeps the ones it
 * registered in an ordered map, and drives their lifecycle through JMX operations named start,
 * stop, restart and remove. start() must succeed before getManagedObject works. It instantiates
 * and builds the MXArchitecture, then creates, registers and starts the registry MBean, both by
 * class names read from the Bootstrap. Registering and unregistering notify the listeners that
 * accept the name, and call onEnter or onExit on MBeans implementing MXContainerCircle. The server
 * lifecycle hooks walk the tracked MBeans forward on startup and backward on shutdown.
 */
package com.fensalor.mq.container;

import com.fensalor.mq.bootstrap.Bootstrap;

import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

public class MQMicroContainerImpl implements MQMicroContainer {
    /**
     * Created and built by the first start() that reaches it, and reset to null if build() throws
     * so a later start() retries.
     */
    private MXArchitecture mxArch;
    private final MBeanServer mbServer;
    /**
     * Holds the MBeans registered through this container, keyed by the name the server assigned.
     * Insertion order is registration order, which the server lifecycle hooks depend on. MBeans
     * registered directly on the server are not in here.
     */
    private final Map<ObjectName, Object> mqMBeans;
    /**
     * Set by start(), and cleared by stop() or by a failed start(); getManagedObject refuses to
     * work while it is false.
     */
    private boolean started;
    /**
     * Guarded by its own monitor, both when adding and during each notification pass.
     */
    private final List<RegistrationListener> listeners;
    private final Bootstrap bootstrap;
    /**
     * The registry MBean and its server-assigned name are created once and kept across stop and
     * start, so a later start() only invokes start on it again.
     */
    private Object registry;
    private ObjectName registryObjectName;

    public MQMicroContainerImpl(Bootstrap bootstrap, MBeanServer mbServer) {
        this.bootstrap = bootstrap;
        this.mbServer = mbServer;
        this.mqMBeans = new LinkedHashMap<ObjectName, Object>();
        listeners = new LinkedList<RegistrationListener>();
    }

    @Override
    public MXArchitecture getMXArchitecture() {
        return mxArch;
    }

    @Override
    public Object getManagedObject(ObjectName name) throws MQContainerException {
        // Looks only in the container's own map, so an MBean registered elsewhere on the server is
        // reported as not found even though the server has it.
        checkBuild();
        Object o = mqMBeans.get(name);
        if (o == null) {
            throw new MQContainerException(new InstanceNotFoundException(name.toString()));
        }
        return o;
    }

    public MBeanServer getMBeanServer() {
        return mbServer;
    }

    @Override
    public ObjectInstance registerMBean(Object mbean, ObjectName name) {
        // onEnter runs before the server registration, so the MBean already holds the container
        // while the server registers it. If onEnter throws, the exception is not wrapped.
        if (mbean instanceof MXContainerCircle) {
            ((MXContainerCircle) mbean).onEnter(this);
        }

        try {
            // The name is taken from the returned ObjectInstance because a null name lets the
            // MBean supply its own. Any failure, including a duplicate name, becomes an
            // MQContainerException, which is unchecked since this method declares no throws
            // clause.
            ObjectName objectName = this.mbServer.registerMBean(mbean, name).getObjectName();
            // Unlike the server's ObjectInstance, the returned instance also carries the MBean
            // object itself.
            MQObjectInstance instance = new MQObjectInstance(objectName, mbean);
            this.mqMBeans.put(objectName, mbean);
            onRegistered(objectName);
            return instance;
        } catch (Exception e) {
            throw new MQContainerException("unable to enter Container[" + mbean + "]", e);
        }
    }

    private void onRegistered(ObjectName name) {
        synchronized (listeners) {
            for (RegistrationListener listener : listeners) {
                if (listener.accept(name)) {
                    listener.onRegisterMBean(name);
                }
            }
        }
    }

    @Override
    public void unregisterMBean(ObjectName name) throws MQContainerException {
        // The object is fetched before removal so that onExit can still reach it. onExit runs in
        // the finally block even when the server refuses to unregister, but only for MBeans this
        // container registered.
        Object o = this.mqMBeans.get(name);
        try {
            mbServer.unregisterMBean(name);
            this.mqMBeans.remove(name);
            onUnRegistered(name);
        } catch (Exception e) {
            throw new MQContainerException("error occus when unregister", e);
        } finally {
            if (o instanceof MXContainerCircle){
                ((MXContainerCircle)o).onExit();
            }
        }
    }

    private void onUnRegistered(ObjectName name) {
        synchronized (listeners) {
            for (RegistrationListener listener : listeners) {
                if (listener.accept(name)) {
                    listener.onUnRegisterMBean(name);
                }
            }
        }
    }

    private void checkBuild() {
        if (!started) {
            throw new IllegalStateException("MXArchitecture not builded");
        }
    }

    @Override
    public synchronized boolean start() throws MQContainerException {
        // A second call returns false and does nothing; the method is synchronized so that
        // concurrent callers cannot both build.
        if(started)
            return false;
        try {
            if (mxArch == null) {
                String mxArchitectureClassName = bootstrap.getMXArchitectureClassName();
                // MBeanServer.instantiate uses the public no-argument constructor, and the
                // container is handed over before build() runs.
                mxArch = (MXArchitecture) mbServer.instantiate(mxArchitectureClassName);
                mxArch.setMQMicroContainer(this);
                try {
                    mxArch.build();
                } catch (Exception e) {
                    // Clearing the field lets the next start() instantiate and build again instead
                    // of keeping a half-built architecture.
                    mxArch = null;
                    throw e;
                }
            }
            // This is set before the registry is registered and started, so getManagedObject calls
            // made during that work pass checkBuild. The outer catch resets it on any failure.
            started = true;

            if (registryObjectName == null) {
                String mqRegistryClassName = bootstrap.getMQRegistryClassName();
                // A retry after a failure repeats only the steps whose results were not kept,
                // because a built mxArch and an assigned registryObjectName both survive the
                // failure.
                registry = mbServer.instantiate(mqRegistryClassName);
                registryObjectName = registerMBean(registry, null).getObjectName();
            }
            startMBean(registryObjectName);
        } catch (Exception e) {
            started = false;
            throw new MQContainerException("start MQMicroContainer fail ", e);
        }

        afterStarted();
        return true;
    }

    private void afterStarted() {
    }

    private void doStartMBean(ObjectName name) throws MQContainerException {
        try {
            // Calls the MBean's no-argument start operation through the server, so it works for
            // any registered MBean exposing that operation, not only ones in this container.
            getMBeanServer().invoke(name, "start", new Object[0], new String[0]);
        } catch (Exception e) {
            throw new MQContainerException("unable to start " + name, e);
        }
    }

    @Override
    public void startMBean(ObjectName name) throws MQContainerException {
        // A pattern such as domain:type=Queue,* is expanded with queryNames, and each match is
        // started in turn. The first failure ends the loop and leaves later matches unstarted, and
        // an empty match set starts nothing.
        if (name.isPattern()) {
            startMBean(getMBeanServer().queryNames(name, null));
        } else {
            doStartMBean(name);
        }
    }

    @Override
    public void startMBean(Set<ObjectName> names) throws MQContainerException {
        for (ObjectName name : names) {
            doStartMBean(name);
        }
    }

    @Override
    public <T> T getMBeanInterface(ObjectName name, Class<T> interfaceClass) throws MQContainerException {
        // prefer the locally held instance, fall back to a JMX proxy
        T t = null;
        // A locally held object is returned as it is. An MBean known only to the server gets a
        // proxy, which also implements NotificationBroadcaster because of the true flag.
        Object mbean = this.mqMBeans.get(name);
        if (mbean == null) {
            if (isRegistered(name)) {
                mbean = MBeanServerInvocationHandler.newProxyInstance(this.mbServer, name, interfaceClass, true);
            } else {
                throw new MQContainerException("ObjectName '" + name + "' not Registered");
            }
        }

        // This cast is unchecked: because of erasure, a wrong interfaceClass is not caught here
        // but only when the caller first uses the result as T.
        t = (T) mbean;
        return t;
    }

    @Override
    public void addRegistrationListener(RegistrationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean stop() throws MQContainerException {
        // Stops only the registry MBean and leaves it and every other MBean registered; unlike
        // start(), this method is not synchronized.
        if(started){
            if (registryObjectName != null) {
                stopMBean(registryObjectName);
            }
            started = false;
            return true;
        }
        return false;
    }

    @Override
    public void unregister() throws MQContainerException {
        // Unregisters only the registry MBean, while other tracked MBeans stay registered.
        if (registryObjectName != null) {
            unregisterMBean(registryObjectName);
        }
    }

    @Override
    public void removeMBean(ObjectName name) throws MQContainerException {
        try {
            // The MBean's own remove operation may unregister it, so unregisterMBean runs only if
            // the name is still registered afterwards. That path also triggers onExit and the
            // listeners.
            getMBeanServer().invoke(name, "remove", new Object[0], new String[0]);
            
            if(getMBeanServer().isRegistered(name))
                unregisterMBean(name);
        } catch (Exception e) {
            throw new MQContainerException("unable to remove " + name, e);
        }
    }

    @Override
    public void restartMBean(ObjectName name) throws MQContainerException {
        try {
            // Delegates entirely to the MBean's restart operation and leaves the container's map
            // and listeners untouched.
            getMBeanServer().invoke(name, "restart", new Object[0], new String[0]);
        } catch (Exception e) {
            throw new MQContainerException("unable to restart " + name, e);
        }
    }

    private void doStopMBean(ObjectName name) throws MQContainerException {
        try {
            getMBeanServer().invoke(name, "stop", new Object[0], new String[0]);
        } catch (Exception e) {
            throw new MQContainerException("unable to stop " + name, e);
        }
    }

    @Override
    public void stopMBean(ObjectName name) throws MQContainerException {
        // A pattern name is expanded to the matching registered names, and each is stopped in
        // order. The first failure stops the rest.
        if (name.isPattern()) {
            stopMBean(getMBeanServer().queryNames(name, name));
        } else {
            doStopMBean(name);
        }
    }

    @Override
    public void stopMBean(Set<ObjectName> names) throws MQContainerException {
        for (ObjectName name : names) {
            doStopMBean(name);
        }
    }
    
    @Override
    public Set<ObjectName> queryNames(ObjectName name, QueryExp exp){
        return getMBeanServer().queryNames(name, exp);
    }
    
    @Override
    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws MQContainerException{
        try{
            // Checked JMX exceptions are wrapped into MQContainerException, which lets
            // invoke(Collection...) call this method without declaring them.
            return getMBeanServer().invoke(name, operation, params, signature);
        }catch(Exception e){
            throw new MQContainerException(e);
        }
    }

    @Override
    public void setAttribute(ObjectName name, Attribute attribute) throws MQContainerException{
        try{
            getMBeanServer().setAttribute(name, attribute);
        }catch(Exception e){
            throw new MQContainerException(e);
        }
    }

    @Override
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        // Each method from here through setAttributes forwards to the MBeanServer unchanged and
        // lets its checked exceptions through unwrapped.
        mbServer.addNotificationListener(name, listener, filter, handback);
    }

    @Override
    public void addNotificationListener(ObjectName name, ObjectName listenerName, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        mbServer.addNotificationListener(name, listenerName, filter, handback);
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return mbServer.createMBean(className, name);
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return mbServer.createMBean(className, name, loaderName);
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        return mbServer.createMBean(className, name, params, signature);
    }

    @Override
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        return mbServer.createMBean(className, name, loaderName, params, signature);
    }

    @Override
    public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException {
        return mbServer.deserialize(name, data);
    }

    @Override
    public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException {
        return mbServer.deserialize(className, data);
    }

    @Override
    public ObjectInputStream deserialize(String className, ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException, ReflectionException {
        return mbServer.deserialize(className, name, data);
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        return mbServer.getAttribute(name, attribute);
    }

    @Override
    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
        return mbServer.getAttributes(name, attributes);
    }

    @Override
    public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
        return mbServer.getClassLoader(loaderName);
    }

    @Override
    public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
        return mbServer.getClassLoaderFor(mbeanName);
    }

    @Override
    public ClassLoaderRepository getClassLoaderRepository() {
        return mbServer.getClassLoaderRepository();
    }

    @Override
    public String getDefaultDomain() {
        return mbServer.getDefaultDomain();
    }

    @Override
    public String[] getDomains() {
        return mbServer.getDomains();
    }

    @Override
    public Integer getMBeanCount() {
        return mbServer.getMBeanCount();
    }

    @Override
    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        return mbServer.getMBeanInfo(name);
    }

    @Override
    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        return mbServer.getObjectInstance(name);
    }

    @Override
    public Object instantiate(String className) throws ReflectionException, MBeanException {
        return mbServer.instantiate(className);
    }

    @Override
    public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
        return mbServer.instantiate(className, loaderName);
    }

    @Override
    public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
        return mbServer.instantiate(className, params, signature);
    }

    @Override
    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
        return mbServer.instantiate(className, loaderName, params, signature);
    }

    @Override
    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
        return mbServer.isInstanceOf(name, className);
    }

    @Override
    public boolean isRegistered(ObjectName name) {
        return mbServer.isRegistered(name);
    }

    @Override
    public Set queryMBeans(ObjectName name, QueryExp query) {
        return mbServer.queryMBeans(name, query);
    }

    @Override
    public void removeNotificationListener(ObjectName name, ObjectName listenerName) throws InstanceNotFoundException, ListenerNotFoundException {
        mbServer.removeNotificationListener(name, listenerName);
    }

    @Override
    public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException {
        mbServer.removeNotificationListener(name, listener);
    }

    @Override
    public void removeNotificationListener(ObjectName name, ObjectName listenerName, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        mbServer.removeNotificationListener(name, listenerName, filter, handback);
    }

    @Override
    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        mbServer.removeNotificationListener(name, listener, filter, handback);
    }

    @Override
    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException {
        return mbServer.setAttributes(name, attributes);
    }

    @Override
    public boolean isInContainer(ObjectName name) {
        // True only for names registered through this container and not yet unregistered through
        // it.
        return this.mqMBeans.containsKey(name);
    }

    @Override
    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    @Override
    public void invoke(Collection<ObjectName> names, String operation, Object[] params, String[] signature){
        // Runs the operation on each name in iteration order. The first MQContainerException ends
        // the loop, so the remaining names are not invoked.
        for(ObjectName name : names){
            invoke(name, operation, params, signature);
        }
    }
    
    @Override
    public ObjectInstance registerMBeanIfAbsent(Object mbean, ObjectName name) {
        // Returns null when nothing is registered. With a null name it checks, by equals, whether
        // this MBean is already in the container. With a name it checks whether the server already
        // has that name, whoever registered it.
        if(name == null){
            if(this.mqMBeans.containsValue(mbean)){
                return null;
            }else{
                return registerMBean(mbean, name);
            }
        }else{
            if(!isRegistered(name)){
                return registerMBean(mbean, name);
            }else{
                return null;
            }
        }
    }
    
    @Override
    public boolean unregisterMBeanIfPresent(ObjectName name) {
        // Checks the server rather than the container map, so an MBean registered directly on the
        // server is unregistered here too.
        if(isRegistered(name)){
            unregisterMBean(name);
            return true;
        }else{
            return false;
        }
    }

    public void afterMQServerStartup() throws Exception {
        // The values are copied first so that callbacks which register or unregister MBeans do not
        // disturb the loop. MBeans hear in registration order, and an exception from one skips the
        // rest.
        Object[] mbeans = this.mqMBeans.values().toArray();
        for(int i=0; i<mbeans.length; i++){
            Object o = mbeans[i];
            if(o instanceof MQServerLifeCycleListener){
                ((MQServerLifeCycleListener)o).afterMQServerStartup();
            }
        }
    }

    public void beforeMQServerShutdown() throws Exception {
        Object[] mbeans = this.mqMBeans.values().toArray();
        // Walks the snapshot backwards: with A, B and C registered in that order, the calls go to
        // C, then B, then A.
        for(int i=mbeans.length-1; i>=0; i--){
            Object o = mbeans[i];
            if(o instanceof MQServerLifeCycleListener){
                ((MQServerLifeCycleListener)o).beforeMQServerShutdown();
            }
        }
    }
}
