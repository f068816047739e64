/*
 * Gives every method declared by one class a signature key and maps in both directions between the
 * keys and the Method objects. The key is the method name followed by JVM-style descriptors for
 * its parameter and return types. RPCAccepter builds one per declaring class and uses getMethodSig
 * on one side and getMethod on the other.
 */
package com.fensalor.mq.remote.rpc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

class MethodDesc
{
    static final boolean USE_HASHCODE = false;

    final Class cls;
    /**
     * map1 maps key to Method and map2 maps Method to key; both are filled only in the
     * constructor.
     */
    final HashMap<Object, Method> map1 = new HashMap<Object, Method>();
    final HashMap<Method, Object> map2 = new HashMap<Method, Object>();

    MethodDesc(Class cls) {
        this.cls = cls;

        // getDeclaredMethods covers only this class's own methods, which matches the
        // per-declaring-class cache in RPCAccepter.
        Method[] methods = cls.getDeclaredMethods();
        String[] names = new String[methods.length];
        Integer[] ids = new Integer[methods.length];
        HashSet<Integer> uniqueIDs = new HashSet<Integer>();

        for (int i = 0; i < methods.length; i++) {
            names[i] = init(methods[i]);
            ids[i] = names[i].hashCode();
            uniqueIDs.add(ids[i]);
        }

        // Hash codes could be keys only if they are all distinct, but because USE_HASHCODE is
        // false usehash is forced off, so the signature strings are always the keys.
        boolean usehash = uniqueIDs.size() == methods.length;
        if(!USE_HASHCODE)
            usehash = false;
        for (int i = 0; i < methods.length; i++) {
            Object id = usehash ? (Object)ids[i] : (Object)names[i];
            map1.put(id, methods[i]);
            map2.put(methods[i], id);
        }
    }

    /**
     * Builds the key, e.g. int add(int, int) gives "add(II)I" and String toString() gives
     * "toString()Ljava/lang/String;".
     */
    String init(Method method) {
        StringBuilder sb = new StringBuilder();
        sb.append(method.getName());
        sb.append("(");
        for (Class cls: method.getParameterTypes())
            appendType(sb, cls);
        sb.append(")");
        appendType(sb, method.getReturnType());
        return sb.toString();
    }

    /**
     * Each array dimension adds "[", so int[][] becomes "[[I"; Void.TYPE counts as primitive and
     * reaches the final branch, giving "V".
     */
    void appendType(StringBuilder sb, Class cls) {
        while (cls.isArray()) {
            sb.append("[");
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive()) {
            if (cls == Boolean.TYPE)
                sb.append("Z");
            else if (cls == Byte.TYPE)
                sb.append("B");
            else if (cls == Character.TYPE)
                sb.append("C");
            else if (cls == Short.TYPE)
                sb.append("S");
            else if (cls == Integer.TYPE)
                sb.append("I");
            else if (cls == Long.TYPE)
                sb.append("J");
            else if (cls == Float.TYPE)
                sb.append("F");
            else if (cls == Double.TYPE)
                sb.append("D");
            else
                sb.append("V");
        } else {
            // Reference types are written as "L" plus the binary name with dots turned into
            // slashes plus ";", e.g. "Ljava/lang/String;".
            sb.append("L");
            sb.append(cls.getName().replace('.', '/'));
            sb.append(";");
        }
    }

    public Object getMethodSig(Method method) {
        Object m = map2.get(method);
        return m;
    }

    public Method getMethod(Object sig) {
        return map1.get(sig);
    }
}
