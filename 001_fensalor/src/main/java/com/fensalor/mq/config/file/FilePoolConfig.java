/*
 * Base for file pool resources: it carries the size, message size, cache size and blocking time
 * shared by local and remote pools. Subclasses choose the pool kind through getPoolType. The XML
 * attributes are written straight into the fields, so the setters' replacement of non-positive
 * values applies only to programmatic calls. getObjectName turns the type, pool kind and name into
 * a management ObjectName, choosing the system form for names starting with "SYSTEM.". mergeToMe
 * copies the four settings after the resource base has merged.
 */
package com.fensalor.mq.config.file;

import com.fensalor.mq.config.base.BaseConfig;
import com.fensalor.mq.config.resource.AbstractResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Map;

import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * FilePool类基类 
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class FilePoolConfig extends AbstractResourceConfig {

    private static final long serialVersionUID = -6022072926725757534L;

    /**
     * Fallback for message-size, used both as the field's start value and by setMessageSize when
     * given zero or a negative.
     */
    public static final int DEFAULT_MESSAGE_SIZE = 512;
    
    public static final int DEFAULT_MAX_SIZE = 32 * 1024;
    
    /**允许最大的FilePool大小， 默认为32G*/
    @XmlAttribute(name = "max-size")
    protected long maxSize = DEFAULT_MAX_SIZE;

    /**允许最大的消息文件大小，默认为512K*/
    @XmlAttribute(name = "message-size")
    protected int messageSize = DEFAULT_MESSAGE_SIZE;
    
    /**
     * Start value for cache-size, and the value setCacheSize stores when handed zero or a
     * negative.
     */
    public static final int DEFAULT_CACHE_SIZE = 4096;
    
    //存放本地pool快照的cache大小，默认为4M
    @XmlAttribute(name = "cache-size")
    protected int cacheSize = DEFAULT_CACHE_SIZE;
    
    /**
     * Written as 10 * 1000, the same number as the 10 seconds in the field comment, assuming the
     * unit is milliseconds.
     */
    public static final int DEFAULT_BLOCKING = 10 * 1000;
    
    //当client生产消息太快，或者则forward太慢时，采用阻塞时间，默认为10s
    @XmlAttribute(name = "blocking")
    protected int blocking = DEFAULT_BLOCKING;
    protected FilePoolConfig(String name) {
        super(name);
    }
    protected FilePoolConfig() {
    }

    public long getMaxSize() {
        return maxSize;
    }

    /**
     * Zero or negative falls back to the default: setMaxSize(0) stores 32768, and setMaxSize(100)
     * stores 100.
     */
    public void setMaxSize(long value) {
    	maxSize = value<=0?DEFAULT_MAX_SIZE:value;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(int value) {
    	messageSize = value<=0?DEFAULT_MESSAGE_SIZE:value;
    }

    public int getCacheSize() {
    	return cacheSize;
    }

    public void setCacheSize(int value) {
    	cacheSize = value<=0?DEFAULT_CACHE_SIZE:value;
    }

    public int getBlocking() {
		return blocking;
	}
	/**
	 * Unlike the other setters, this one stores any value, including zero and negatives,
	 * unchanged.
	 */
	public void setBlocking(int blocking) {
		this.blocking = blocking;
	}
	
	public ResourceType getType() {
    	return ResourceType.FilePool;
    }
    
    /**
     * Each subclass returns its fixed PoolType. getObjectName relies on it to build a name that
     * tells local and remote pools apart.
     */
    public abstract PoolType getPoolType();
	
    /**
     * Adds four entries to the map from the resource base, so subclasses that extend this map see
     * the pool settings already in it.
     */
    public Map<String, Object> toAttributeList() {
        Map<String,Object> map = super.toAttributeList();
        map.put("MaxSize", maxSize);
        map.put("MessageSize", messageSize);
        map.put("CacheSize", cacheSize);
        map.put("Blocking", blocking);
        return map;
    }
    
    /**
     * Has a side effect: a name starting with "SYSTEM." marks this config as a system resource
     * before the name is built. Once marked, the system form is used even if the name changes
     * later. For example, "SYSTEM.X" gets its name from createSystemResourceObjectName, while
     * "ORDERS" gets its name from createResourceObjectName.
     */
    public ObjectName getObjectName() {
        if ( this.getName().startsWith("SYSTEM.")){
            setMQType(MQType.SystemResource);
        }
        ObjectName on;
        if (this.getMQType().equals(MQType.SystemResource)){
            on = MBeanUtils.createSystemResourceObjectName(getType(),getPoolType(),getName());
        }else{
            on = MBeanUtils.createResourceObjectName(getType(),getPoolType(),getName());
        }
        return on;
    }
    
    /**
     * Checks that the argument is a FilePoolConfig with the same name, lets the resource base
     * merge its own state, then copies blocking, size, message size and cache size exactly as the
     * source holds them.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (!(config instanceof FilePoolConfig) ||!getName().equals(config.getName())) {
            throw new IllegalArgumentException("Illegal type or name,"
                    + "expected type is "
                    + getClass().getSimpleName()
                    + " and actual is "
                    + config.getClass().getSimpleName()
                    + ",expected name is "
                    + getName()
                    + " and actual is "
                    + config.getName()
                    + ".");
        }

        super.mergeToMe(config);
        FilePoolConfig topicCfg = (FilePoolConfig) config;
        this.blocking = topicCfg.blocking;
        this.maxSize = topicCfg.maxSize;
        this.messageSize = topicCfg.messageSize;
        this.cacheSize = topicCfg.cacheSize;
        
    }
}
