// Stand-in for the host application server's class com.fensalor.deploy.runtime.ConfigProperties:
// the writable JavaBean properties of a class, set on an instance from textual values (converted
// by the JDK's property editors). A name not among them is refused.
package com.fensalor.deploy.runtime;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;
import java.util.Map;

import javax.resource.spi.InvalidPropertyException;

public class ConfigProperties {
    private final Map<String, PropertyDescriptor> properties = new HashMap<>();

    public ConfigProperties(Class<?> beanClass) throws IntrospectionException {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
            if (pd.getWriteMethod() != null)
                properties.put(pd.getName().toLowerCase(), pd);
        }
    }

    public void setJavaBeanProperties(Object bean, Map<String, String> values) throws Exception {
        for (Map.Entry<String, String> e : values.entrySet()) {
            PropertyDescriptor pd = properties.get(e.getKey().toLowerCase());
            if (pd == null)
                throw new InvalidPropertyException("Unknown property " + e.getKey() + " of " + bean.getClass().getName());
            Class<?> type = pd.getPropertyType();
            Object value = e.getValue();
            if (type != String.class) {
                PropertyEditor editor = PropertyEditorManager.findEditor(type);
                if (editor == null)
                    throw new InvalidPropertyException("Property " + e.getKey() + " of type " + type.getName() + " cannot be set from text");
                editor.setAsText(e.getValue());
                value = editor.getValue();
            }
            pd.getWriteMethod().invoke(bean, value);
        }
    }
}
