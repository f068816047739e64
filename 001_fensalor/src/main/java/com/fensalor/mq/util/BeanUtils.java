package com.fensalor.mq.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A utils class for manipulating the bean.
 */
public final class BeanUtils {
	
	/**
	 * get the value of the given property name in the given bean.
	 * 
	 * @param obj the bean
	 * @param name the property name
	 * @return the value of property if the property name is existed in bean, otherwise null.
	 */
	public static Object getProperty(Object obj, String name){
		try{
			// Any failure here, including a null bean or name, ends in the catch below and yields
			// null rather than an exception.
			BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
			for(PropertyDescriptor pd : beanInfo.getPropertyDescriptors()){
				if(name.equals(pd.getName())){
					Method method = pd.getReadMethod();
					if(method != null){
						// Only the first matching property with a getter is read; a matching
						// property without one falls through to null.
						return method.invoke(obj);
					}
				}
			}
		}catch(Exception ex){
			// ignore the exception
		}
		
		return null;
	}
	
	/**
	 * set the value to the given property of a bean
	 * 
	 * @param obj the bean
	 * @param name the property name in this bean
	 * @param value the value to set.
	 * @throws InvocationTargetException if any exception in setting the property.
	 * @throws IllegalArgumentException if the given bean is null.
	 */
	public static void setProperty(Object obj, String name, Object value) throws InvocationTargetException{
		if(obj == null)
			throw new IllegalArgumentException("the bean must not be null.");
		
		try{
			BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
			for(PropertyDescriptor pd : beanInfo.getPropertyDescriptors()){
				// A null name throws NullPointerException here, which none of the catches below
				// wrap.
				if(name.equals(pd.getName())){
					Method method = pd.getWriteMethod();
					// A property with no setter is skipped silently, so a read-only or unknown
					// name is a no-op.
					if(method != null)
						method.invoke(obj, value);
				}
			}
		}catch(IntrospectionException ex){
			throw new InvocationTargetException(ex, "can not get such a property[" + name + "] in bean class ["
					+ obj.getClass() + "].");
		}catch(IllegalArgumentException ex){
			// An argument of the wrong type for the setter ends up here, wrapped as
			// InvocationTargetException.
			throw new InvocationTargetException(ex, "the write method is re-defined, the argument is illegal.");
		}catch(IllegalAccessException ex){
			throw new InvocationTargetException(ex, "the write method can not be accessed.");
		}
	}
}
