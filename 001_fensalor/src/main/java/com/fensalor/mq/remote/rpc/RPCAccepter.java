/*
 * Shared base for both sides of the RPC protocol: it holds the protocol name and class loader,
 * caches method signatures and remote interface lists per class, and accepts incoming channels.
 * getMethodSig and getMethod turn Method objects into keys and back through cached MethodDesc
 * instances. getRemoteReferences decides whether an object is described by its remote interfaces
 * or left as a plain serializable value. acceptChannel creates an RPCService only when the
 * requested protocol name matches this one.
 */
package com.fensalor.mq.remote.rpc;

import com.fensalor.mq.remote.ChannelConnection;
import com.fensalor.mq.remote.IChannelAccepter;
import com.fensalor.mq.remote.IChannelProcessor;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RPCAccepter<HOME_INTERFACE>
    implements IChannelAccepter
{
    protected final ClassLoader classLoader;
    protected final String protoName;

    protected RPCAccepter(String protoName, ClassLoader loader) {
        this.protoName = protoName;
        // A null loader falls back to the loader that loaded RPCAccepter.
        if (loader == null)
            loader = RPCAccepter.class.getClassLoader();
        this.classLoader = loader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getProtocolName() {
        return protoName;
    }

    abstract HOME_INTERFACE _getHomeInstance(Properties properties)
        throws Exception;

    protected boolean isRemoteInterface(Class<?> cls) {
        return Remote.class.isAssignableFrom(cls);
    }

    protected boolean isSerializable(Class<?> cls) {
        return Serializable.class.isAssignableFrom(cls);
    }

    private final ConcurrentHashMap<Class, MethodDesc> methods =
        new ConcurrentHashMap<Class, MethodDesc>();
    
    /**
     * Both lookups build the MethodDesc lazily; two threads may each build one for the same class,
     * and the later put replaces the earlier one.
     */
    Object getMethodSig(Method method) {
        Class cls = method.getDeclaringClass();
        MethodDesc md = methods.get(cls);
        if (md == null) {
            md = new MethodDesc(cls);
            methods.put(cls, md);
        }
        return md.getMethodSig(method);
    }
    
    /**
     * A signature with no matching method raises NoSuchMethodException with a message of the form
     * "ClassName.signature".
     */
    Method getMethod(Class cls, Object sig)
        throws NoSuchMethodException
    {
        MethodDesc md = methods.get(cls);
        if (md == null) {
            md = new MethodDesc(cls);
            methods.put(cls, md);
        }
        Method m = md.getMethod(sig);
        if (m == null)
            throw new NoSuchMethodException(cls.getName() + "." + sig);
        return m;
    }

    /**
     * Serializable objects yield null; any other object yields the cached list of remote
     * interfaces of its class, which can be empty.
     */
    Class[] getRemoteReferences(Object object) {
        if (object == null)
            return null;

        Class cls = object.getClass();
        return isSerializable(cls) ? null : getModels(cls);
    }

    private final ConcurrentHashMap<Class, Class[]> models =
        new ConcurrentHashMap<Class, Class[]>();

    /**
     * m1 holds every class or interface already visited so that shared super-interfaces are walked
     * once, and m2 gathers the results; both start empty when null is passed.
     */
    private Set<Class> getRemoteInterfaces(Set<Class> m1,
                                           Set<Class> m2,
                                           Class cls)
    {
        if (m1 == null)
            m1 = new HashSet<Class>();
        if (m2 == null)
            m2 = new HashSet<Class>();

        // Walks up the superclass chain and stops at Object, at null (as for an interface, whose
        // superclass is null), or at an already visited class.
        while (cls != null && cls != Object.class && !m1.contains(cls)) {
            m1.add(cls);
            // Only interfaces a client can see: JDK 17 does not export e.g. com.sun.jmx.mbeanserver.
            if (cls.isInterface() && isRemoteInterface(cls) && cls.getModule().isExported(cls.getPackageName()))
                m2.add(cls);
            // Recursion into each directly implemented interface also reaches inherited
            // interfaces.
            for (Class i: cls.getInterfaces())
                getRemoteInterfaces(m1, m2, i);
            cls = cls.getSuperclass();
        }

        return m2;
    }

    /**
     * The result is cached per class, so the interface walk runs once per class.
     */
    private Class[] getModels(Class cls) {
        Class[] models = this.models.get(cls);
        if (models == null) {
            Set<Class> set = getRemoteInterfaces(null, null, cls);
            models = new Class[set.size()];
            set.toArray(models);
            this.models.put(cls, models);
        }
        return models;
    }

    @Override
    public IChannelProcessor acceptChannel(ChannelConnection connection,
                                           String protoName,
                                           Properties properties)
        throws IOException
    {
        // A new RPCService here is created with auto-close off.
        if (!protoName.equals(getProtocolName()))
            return null; // 拒绝链接请求
        return new RPCService<HOME_INTERFACE>(this, false);
    }
}
