/*
 * Holds one store provider's settings (name, implementation class, type, lazy and
 * clean-before-start flags, description and extra properties) and reads or writes them as a
 * store-provider XML element. readXml needs a name plus class or type, then takes a description
 * and repeated attribute children; writeXml emits the same shape. The type string and the
 * storeType object are meant to agree, and the MBean name is built from storeType when none was
 * set. Equality rests on name alone, and mergeToMe copies everything but name from a config with
 * the same name.
 */
package com.fensalor.mq.store;

import com.fensalor.mq.config.Validater;
import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

import org.xml.sax.Locator;

/**
 * 存储管理对象设置。
 */
public class StoreProviderConfig implements BaseConfig {
    /** 默认存储管理对象名字常量.*/
    public static final String DEFAULT_STORE_PROVIDER = "default-store-provider";
    /** 默认临时空间(TempSpaceManager)存储管理对象名字常量.*/
    public static final String DEFAULT_TEMP_STORE_PROVIDER = "default-temp-store-provider";
    /** 默认Lazy模式设置值常量。*/
    public static final boolean DEFAULT_LAZY = false;
    /** 默认启动前清理设置值常量。*/
    public static final boolean DEFAULT_CLEAN_BEFORE_START = false;
    
	private static final long serialVersionUID = -2594668440469639436L;

	/** 存储管理对象名字。*/
	private String name;
	/** 存储管理对象实现类全名。*/
	private String clazz;
	/** see {@link #getType}. */
	private String type;

	/** 已经建立的一次存储管理是否工作在Lazy模式下。*/
    private boolean lazy = DEFAULT_LAZY;
    
    /** 启动前是否清理数据。*/
    private boolean cleanBeforeStart = DEFAULT_CLEAN_BEFORE_START;
    
    /** 用于注册MBean的名字。*/
    private ObjectName objectName;
    
    /** 描述信息。*/
    private String description;
    
    /**实现类所需属性设置。*/
    private Properties properties = new Properties();
    
    /**
     * Allowed attribute names of the store-provider element; readXml passes them to
     * attrs.validate, so a new attribute must be added here as well.
     */
    private static String[] keys = {"name", "class","type",
    	 "lazy", "clean-before-start"};
    
    /**for validate attribute*/
    private static List<String> attrnames = Arrays.asList(keys);
    
    /**
     * Kept in step with type by the constructors, setType, setStoreProviderType and readXml;
     * mergeToMe sets only type, leaving this null or stale.
     */
    private StoreProviderType storeType;
    
    /**
     * Constructor.
	 * @param name 存储管理对象名。 
     */
    public StoreProviderConfig(String name) {
        // Only name is set; class, type and storeType stay null, so validate fails until class or
        // type is given.
        this.name = name;
    }    
    
	/**
	 * Constructor.
	 * @param name 存储管理对象名。
	 * @param clazz 存储管理对象实现类全名。
	 * @param storeType 该存储管理对象的存储方式。
	 * @param description 描述信息。
	 */     
    public StoreProviderConfig(String name, String clazz, StoreProviderType storeType, 
            String description) {
        this.name = name;
        this.clazz = clazz;
        // storeType must not be null, since toString is called on it; type and storeType start out
        // in agreement.
        this.type = storeType.toString();
        this.storeType = storeType;
        this.description = description;
    }

    public StoreProviderConfig(XmlReader reader) throws ScanException, IOException {
        readXml(reader);
    }


    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public StoreProviderType getStoreProviderType() {
        return storeType;
    }
    
    public void setStoreProviderType(StoreProviderType storeType) {
        this.storeType = storeType;
        this.type = this.storeType.toString();
    }
    
    /**
     * 取MBean名字。
     * @return MBean名字。
     */
    public ObjectName getObjectName() {
        // An explicitly set name wins; otherwise one is built anew on each call, passing storeType
        // only when it is known.
        if (this.objectName != null) {
            return this.objectName;
        }

        if (getStoreProviderType() == null) {
            return MBeanUtils.createObjectName(MQType.StoreProvider, this.getName());
        }
        return MBeanUtils.createObjectName(MQType.StoreProvider, getStoreProviderType(), this.getName());
    }
    
    /**
     * Writes name, class, type, lazy and clean-before-start in that order; class and type are left
     * out when null, while both flags are always written.
     */
    void writeXml(XmlWriter writer) throws IOException {
		writer.writeStartTag("store-provider");//$NON-NLS-1
		writer.writeAttribute("name", this.name);//$NON-NLS-1
		if (this.clazz != null) {
		    writer.writeln();
            writer.indentPlus();
			writer.writeAttribute("class", this.clazz);//$NON-NLS-1
		}
		if (this.type != null) {
		    writer.writeAttribute("type", this.type);//$NON-NLS-1
		}
		
		writer.writeAttribute("lazy",String.valueOf(lazy));
        writer.writeAttribute("clean-before-start", String.valueOf(cleanBeforeStart));
		writer.writeln();

		writer.indentPlus();
		if (this.description != null) {
			writer.writeTaggedText("description", this.description);
		}
		// Each property becomes an attribute child with name and value, the form readXml reads
		// back; keys and values must be Strings for these casts.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String)entry.getKey();
			String value =  (String)entry.getValue();
			writer.writeStartTag("attribute");
			writer.writeAttribute("name", key);//$NON-NLS-1
			writer.writeAttribute("value", value);//$NON-NLS-1
			writer.writeEndTag("attribute");
		}
		
		writer.writeEndTag("store-provider");
		writer.writeln();
	}


	/**
	 * Constructor.
	 */
    public StoreProviderConfig() {
        
    }

	/**
	 * 存储管理对象设置类型。
	 * @return 存储管理对象设置类型。
	 */
    @Override
    public String getType() {
        return type;
    }

    /**
     * 设置存储管理对象实现类类型。
     * @param type 存储管理对象实现类类型。
     */
    public void setType(String type) {
        this.type = type;
        // StoreProviderType.valueOf throws IllegalArgumentException for a name it has not
        // registered, after type has already been replaced; readXml instead accepts such names.
        this.storeType = StoreProviderType.valueOf(type);
    }

    /**
     * Constructor.
     * @param name 存储管理对象。
     * @param clazz 存储管理对象实现类全名。
     */
    public StoreProviderConfig(String name, String clazz) {
        this.name = name;
        this.clazz = clazz;
    }
	
    /**
     * 设置存储管理对象名字。
     * @param name 存储管理对象名字。
     */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
     * 设置描述信息。
     * @param description 描述信息。
     */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
     * 设置存储管理对象实现类全名。
     * @param clazz 存储管理对象实现类全名。
     */
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}    
	
	private void readXml(XmlReader reader) throws ScanException, IOException {
		reader.takeStart("store-provider");
		Locator l = reader.getLocator();
		Attributes attrs = reader.takeAttributes();
		attrs.validate(l, attrnames);
        this.name = attrs.getValue("name");
        this.clazz = attrs.getValue("class", null);
		this.type = attrs.getValue("type", null);
		// A type named only in provider-mappings has no StoreProviderType and is left to the provider.
		for (StoreProviderType t : StoreProviderType.values())
		    if (t.toString().equals(this.type))
		        this.storeType = t;
		// When the attribute is absent lazy keeps its current value, DEFAULT_LAZY on a new object;
		// Boolean.valueOf turns any text but "true", in any case, into false.
		String b=attrs.getValue("lazy", null);
		if(b != null)
		    this.lazy = Boolean.valueOf(b);
		this.cleanBeforeStart = attrs.getBoolean("clean-before-start", DEFAULT_CLEAN_BEFORE_START);
		// Example: a store-provider element with only name="x" reaches here with class and type
		// both null and throws, citing the reader's current line.
		if (this.clazz == null && this.type == null)
			throw new ScanException("either class or type must be specified in store-provider in line "
					+ reader.getLocator().getLineNumber());
        this.description = reader.peekLeaf("description");//$NON-NLS-1
		while (reader.atStart("attribute")) {//$NON-NLS-1
			reader.takeStart();
			String key = reader.takeAttribute("name");//$NON-NLS-1
			String value =  reader.takeAttribute("value");//$NON-NLS-1
			// A repeated attribute name replaces the earlier value, since properties is a map.
			this.properties.put(key, value);
			
			reader.takeEnd();
		}

		reader.takeEnd("store-provider");
	}
	
	/**
	 * 返回已经建立的一次存储管理是否工作在Lazy模式下。
	 * @return 已经建立的一次存储管理是否工作在Lazy模式下。
	 */
	public boolean isLazy() {
        return lazy;
    }

    /**
     * 设置已经建立的一次存储管理是否工作在Lazy模式下。
     * @param lazy 已经建立的一次存储管理是否工作在Lazy模式下。
     * @return 返回新值。
     */
    public boolean setLazy(boolean lazy) {
        // Returns the value just stored, not the previous one.
        this.lazy = lazy;
        return lazy;
    }

    /**
     * 返回启动前是否清理数据。
     * @return 启动前是否清理数据。
     */
    public boolean isCleanBeforeStart() {
        return cleanBeforeStart;
    }

    /**
     * 设置启动前是否清理数据。
     * @param cleanBeforeStart 启动前是否清理数据。
     */
    public void setCleanBeforeStart(boolean cleanBeforeStart) {
        this.cleanBeforeStart = cleanBeforeStart;
    }

	/**
     * 取存储提供者名称。
     * @return 存储提供者名称。
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * 取存储管理类名称。
     * @return 存储管理类名称。
     */
    public String getClazz() {
        return this.clazz;
    }
    
    /**
	 * 存储管理对象实现类描述。
	 * @return 存储管理对象实现类描述。
	 */
    public String getDescription(){
        return description;
    }
    
	/**
	 * 返回存储管理对象实现类所需属性设置。
	 * @return 返回存储管理对象实现类所需设置属性组成的Properties对象。
	 */
	public Properties getProperties() {
		// Returns a copy, so changes to it do not reach this config; addProperty is the way to
		// change settings.
		return (Properties) this.properties.clone();
	}

	/**
	 * 添加一个设置属性。
	 * @param key 设置属性名。
	 * @param value 属性值。
	 */
	public void addProperty(String key, String value) {
		this.properties.put(key, value);
	}
	
	public String getProperty(String key) {
		return this.properties.getProperty(key);
	}

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof StoreProviderConfig))
			return false;

		// Only names are compared, so class, type and properties are ignored; a config whose name
		// is null equals nothing, not even itself.
		return name != null ?name.equals(((StoreProviderConfig) o).getName()):false ;
	}

	
	@Override
	public String toString() {
		// Starts with getClazz(), so name "p" with no class and type JDBC gives
		// "null[name=p,class:null,type:JDBC]".
		return getClazz()+ "[name=" + name + ",class:" + clazz
				+ ",type:" + type + "]";
	}

	@Override
	public Map<String, Object> toAttributeList() {
		return new HashMap<String,Object>();
	}

	@Override
	public void validate() throws Exception {
		Validater.validateNotEmpty(name,"name");
		// The same class-or-type rule that readXml enforces while parsing.
		if(type == null && clazz == null){
			throw new Exception("either type or class must be specified of Store Provider "+ name);
		}
	}


	@Override
	public void mergeToMe(BaseConfig config)
			throws IllegalArgumentException {
		if (!(config instanceof StoreProviderConfig && this.name.equals(config.getName()))) {
			throw new IllegalArgumentException(
					"Illegal type or name,expected type is "
							+ this.getClass().getSimpleName()
							+ " and actual is "
							+ config.getClass().getSimpleName()
							+ ",expected name is " + this.name
							+ " and actual is " + config.getName() + ".");
		}
		StoreProviderConfig newStoreProviderConfig = (StoreProviderConfig)config;
		// Each field is taken as it is from config, so a null there clears the value here.
		this.clazz = newStoreProviderConfig.clazz;
		this.type = newStoreProviderConfig.type;
		this.cleanBeforeStart = newStoreProviderConfig.cleanBeforeStart;
		this.description = newStoreProviderConfig.description;
		this.lazy = newStoreProviderConfig.lazy;
		this.objectName = newStoreProviderConfig.objectName;
		// Cleared first so properties absent from config are dropped rather than kept.
		properties.clear();
		this.properties.putAll(newStoreProviderConfig.properties);
	}
	
}
