package com.fensalor.mq.remote.rpc;

import java.lang.reflect.Constructor;

public interface IDefaultRPCHome
    extends IRemoteModel
{
    /**
     * Shared server whose home builds any class by name, through the public constructor matching
     * parameterTypes exactly.
     */
    static final RPCServer<IDefaultRPCHome> server =
        new DefaultRPCServer<IDefaultRPCHome>(IDefaultRPCHome.class,
                                              new IDefaultRPCHome() {
            public Object createObject (String classname,
                                        Class<?>[] parameterTypes,
                                        Object[] args) throws Exception {
                // Class.forName here resolves through the loader that defined this interface.
                Class<?> cls = Class.forName(classname);
                Constructor<?> ctor = cls.getConstructor(parameterTypes);
                return ctor.newInstance(args);
            }
        });

    static final RPCClient<IDefaultRPCHome> client =
        new DefaultRPCClient<IDefaultRPCHome>(IDefaultRPCHome.class);

    Object createObject(String classname, Class<?>[] parameterTypes, Object[] args)
        throws Exception;
}
