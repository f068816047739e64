/*
 * Builds remote-model objects on request from a class name, constructor parameter types and
 * arguments, exposing a shared server that wraps the local implementation and a shared client for
 * the same interface.
 */
package com.fensalor.mq.remote.rpc;

import java.lang.reflect.Constructor;

public interface IDefaultRPCHome
    extends IRemoteModel
{
    static final RPCServer<IDefaultRPCHome> server =
        new DefaultRPCServer<IDefaultRPCHome>(IDefaultRPCHome.class,
                                              new IDefaultRPCHome() {
            public Object createObject (String classname,
                                        Class<?>[] parameterTypes,
                                        Object[] args) throws Exception {
                // Only remote models are made here, and a class is checked before it is initialized.
                Class<?> cls = Class.forName(classname, false, IDefaultRPCHome.class.getClassLoader());
                if (!IRemoteModel.class.isAssignableFrom(cls))
                    throw new ClassCastException(classname + " is not a remote model");
                // Only public constructors whose parameter types match exactly are found;
                // otherwise NoSuchMethodException propagates to the caller.
                Constructor<?> ctor = cls.getConstructor(parameterTypes);
                // Exceptions thrown inside the constructor arrive wrapped in
                // InvocationTargetException.
                return ctor.newInstance(args);
            }
        });

    static final RPCClient<IDefaultRPCHome> client =
        new DefaultRPCClient<IDefaultRPCHome>(IDefaultRPCHome.class);

    Object createObject(String classname, Class<?>[] parameterTypes, Object[] args)
        throws Exception;
}
