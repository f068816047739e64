/*
 * Holds the settings for one service. The props map carries its name and class, two paired lists
 * give the constructor arguments, and the attributes map holds text values to apply after the bean
 * is created. Each collection is created lazily by the first adder or getter that needs it, and
 * the getters return the live collections rather than copies. validate requires a non-empty name
 * and class name. mergeToMe replaces this config's contents with those of another config of the
 * same name.
 */
package com.fensalor.mq.config.service;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MQType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

public class MQServiceConfig implements BaseConfig {
    private static final long serialVersionUID = -3230696282484334883L;
    public static final String ATTR_CLASS = "class";
    private static final String ATTR_NAME = "name";
    private MQType type;
    
    protected Map<String, String> props;

    protected List<String> argumentTypes;
    protected List<Object> argumentValues;
    protected Map<String, String> attributes;
    
    private ObjectName objectName;
    private String configFileName;

    public void setConfigFileName(String name) {
        configFileName = name;
    }
    /**
     * Types and values are kept in two parallel lists that are created together. Index i of each
     * list describes the same argument, and registerMQService relies on that pairing.
     */
    public void addArgument(String type, Object value) {
        if (argumentTypes == null) {
            argumentTypes = new LinkedList<String>();
            argumentValues = new LinkedList<Object>();
        }
        argumentTypes.add(type);
        argumentValues.add(value);
    }

    public void addProperty(String name, String value) {
        if (props == null) {
            props = new LinkedHashMap<String, String>();
        }
        props.put(name, value);
    }
    public Map<String, String> getProperties() {
        if (props == null) {
            props = new LinkedHashMap<String, String>();
        }
        return props;
    }

    public void addAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
        }
        // A "Name" key in any letter case goes into props through setName instead of into
        // attributes. getName can then see it, and setAttributes never receives it as an MBean
        // attribute.
        if("Name".equalsIgnoreCase(name)){
        	this.setName(value);//for id or Name
        }else{
        	 attributes.put(name, value);
        }
    }

    @Override
	public String toString() {
		return "[Porps:" + props + ",Attrs:" + attributes + "]";
	}
    public void setClassName(String name) {
        this.addProperty(ATTR_CLASS, name);
    }

    public void setName(String name) {
        this.addProperty(ATTR_NAME, name);
    }
    /**
     * as jmx name. 
     */
    @Override
    public String getName() {
        // Reads props directly, so props must already exist from an earlier setName, addProperty
        // or getProperties call.
        return props.get(ATTR_NAME);
    }

    public String getConfigFileName() {
    	return configFileName;
    }

    @Override
    public MQType getType() {
        // A config whose type was never set reports MQService.
        return type != null ? type : MQType.MQService;
    }

    public void setType(MQType type) {
        this.type = type;
    }

    @Override
    public void validate() throws Exception {
        Validater.validateNotEmpty(this.getName(),
                "Name");
        Validater.validateNotEmpty(this.getClassName(),
                "Class Name");
    }

    public String getClassName() {
        return props.get(ATTR_CLASS);
    }
    
    public List<String> getArgumentTypes() {
        if (argumentTypes == null) {
            argumentTypes = new LinkedList<String>();
            argumentValues = new LinkedList<Object>();
        }
        return argumentTypes;
    }

    public List<Object> getArgumentValues() {
        // The check tests argumentTypes but creates both lists at once, so the two lists always
        // exist together.
        if (argumentTypes == null) {
            argumentTypes = new LinkedList<String>();
            argumentValues = new LinkedList<Object>();
        }
        return argumentValues;
    }

    public Map<String, String> getAttributes() {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
        }
        return attributes;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    @Override
    public Map<String, Object> toAttributeList() {
        // Always a new empty map; the attributes are not reported here.
        return new HashMap<String, Object>();
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the props, argument and attribute
     * collections with this config.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public void mergeToMe(BaseConfig toMe) throws IllegalArgumentException {
        // Only a MQServiceConfig with an equal name is accepted. Anything else throws
        // IllegalArgumentException naming both classes and both names.
        if(toMe instanceof MQServiceConfig&&this.getName().equals(toMe.getName())){
            MQServiceConfig mc=(MQServiceConfig)toMe;
            configFileName=mc.configFileName;
            objectName=mc.objectName;
            // Collections are cleared and refilled in place, so references earlier returned by
            // getProperties, getAttributes or the argument getters stay valid and show the merged
            // content.
            props.clear();
            props.putAll(mc.props);
            getArgumentTypes().clear();
            getArgumentTypes().addAll(mc.getArgumentTypes());
            getArgumentValues().clear();
            getArgumentValues().addAll(mc.getArgumentValues());
            getAttributes().clear();
            getAttributes().putAll(mc.getAttributes());
        }else{
            throw new IllegalArgumentException("Illegal type or name,expected type is "+this.getClass().getSimpleName()+" and actual is "+toMe.getClass().getSimpleName()+",expected name is "+this.getName()+" and actual is "+toMe.getName()+".");
        }
    }
    
}
