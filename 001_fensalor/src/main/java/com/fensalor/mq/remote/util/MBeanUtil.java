/*
 * Registers and unregisters MBeans on the platform's MBean server and builds default object names
 * under MBEAN_PREFIX. Errors are logged and reported as a null return, not thrown.
 */
package com.fensalor.mq.remote.util;

import com.fensalor.mq.env.Logger;
import com.fensalor.mq.remote.Env;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * <p>Title: MBean的注册接口</p>
 */
public class MBeanUtil {
    public final static String MBEAN_PREFIX = "com.fensalor.mq:path=components";

    static final Logger logger = Env.env.getLogger(MBeanUtil.class);

    /**
     * Only objects implementing IMBean are registered, under the name they return from
     * getMBeanName. Anything else, or a failed registration, returns null.
     */
    public static ObjectInstance registerMBean(Object bean) {
        try {
            if (bean == null || !(bean instanceof IMBean)) {
                return null;
            }
            String name = ((IMBean) bean).getMBeanName();
            return Env.env.getMBeanServer().registerMBean(bean, new ObjectName(name));
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * With a null path, the simple class name plus the identity hash in hex becomes both the key
     * and the value. For example, a.b.Foo with hash 1a2b gives
     * com.fensalor.mq:path=components,class=a.b.Foo,Foo@1a2b=Foo@1a2b.
     */
    public static String getDefaultName(Object obj, String path) {
        String className = obj.getClass().getName();
        if (path == null) {
            int pos = className.lastIndexOf('.');
            String classname;
            if (pos > 0) {
                classname = className.substring(pos + 1);
            } else {
                classname = className;
            }
            path=classname + "@" +
                 Integer.toHexString(System.identityHashCode(obj));
        }
        return MBEAN_PREFIX + ",class=" + className + "," + path +"="+path;
    }

    public static String getDefaultName(Object obj) {
        return getDefaultName(obj, null);
    }

    /**
     * A null instance is ignored, and unregistration failures are only logged.
     */
    public static void unregisterMBean(ObjectInstance instance) {
        try {
            if (instance != null) {
                Env.env.getMBeanServer().unregisterMBean(instance.getObjectName());
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

}
