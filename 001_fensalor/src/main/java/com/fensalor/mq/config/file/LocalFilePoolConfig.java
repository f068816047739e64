/*
 * A file pool kept on the local node, adding two consumption settings to the shared pool settings:
 * whether a message is deleted once consumed, and how many times a message on a destination may be
 * received. Its pool kind is fixed to PoolType.Local. toAttributeList and mergeToMe extend the
 * parent's versions with these two values.
 */
package com.fensalor.mq.config.file;

import com.fensalor.mq.config.base.BaseConfig;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class LocalFilePoolConfig extends FilePoolConfig {

    private static final long serialVersionUID = 1417146458956620044L;
    
    /**
     * Returned by getPoolType and used by the parent's getObjectName to build the local form of
     * the management name.
     */
    public static final PoolType TYPE = PoolType.Local;
    
	/**消费完是否删除*/
	@XmlElement(name = "delete")
	private boolean isDelete = DEFAULT_IS_DELETE;
	
	public static final boolean DEFAULT_IS_DELETE = true;
	
	public static final int DEFAULT_RECEIVE_TIMES = 1;
	
	/**同一destination上的消息可以被receive多少次 */
	@XmlElement(name = "receive-times")
	private int receiveTimes = DEFAULT_RECEIVE_TIMES;
	
	public LocalFilePoolConfig(String name) {
		super(name);
	}
	public LocalFilePoolConfig() {
	}
	
	
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	
	public int getReceiveTimes() {
		return receiveTimes;
	}
	
	/**
	 * Only negative values are replaced: -3 becomes 1, while 0 is kept as 0.
	 */
	public void setReceiveTimes(int times) {
		this.receiveTimes = times<0?DEFAULT_RECEIVE_TIMES:times;
	}
	
	public PoolType getPoolType() {
		return TYPE;
	}
	
	@Override
	public Map<String, Object> toAttributeList() {
		Map<String,Object> map = super.toAttributeList();
		map.put("Delete", isDelete);
		map.put("ReceiveTimes", receiveTimes);
		return map;
	}
	
	/**
	 * Requires a same-named LocalFilePoolConfig. The parent chain copies the pool sizes and
	 * blocking first, then the delete flag and receive count are taken from the source.
	 */
	public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
	    if (!(config instanceof LocalFilePoolConfig) ||!getName().equals(config.getName())) {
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
	    this.isDelete = ((LocalFilePoolConfig)config).isDelete;
	    this.receiveTimes = ((LocalFilePoolConfig)config).receiveTimes;
	    
	}
}
