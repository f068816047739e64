/*
 * A file pool that forwards messages to next-hop pools on routers, adding a message priority and a
 * list of destinations to the shared pool settings. Destinations are identified by the key
 * poolName@routerName. addDestination skips duplicates, removeDestination deletes by key, and
 * setDestinations rejects a list with duplicates. The pool kind is fixed to Remote. mergeToMe
 * replaces the priority and the destination list from a same-named source.
 */
package com.fensalor.mq.config.file;

import com.fensalor.mq.config.base.BaseConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.NONE)
public class RemoteFilePoolConfig extends FilePoolConfig{

    private static final long serialVersionUID = 8934460192412157660L;
    
    public static final PoolType TYPE = PoolType.Remote;
    
    /**
     * Used as the start value and whenever setMsgPriorty gets a value outside 0 to 9.
     */
    public static final int DEFAULT_MESSAGE_PRIORITY = 4;
    
	/**消息优先级*/
	@XmlAttribute(name = "message-priority")
	private int msgPriorty = DEFAULT_MESSAGE_PRIORITY;
	
	/**目的文件名的列表，下一跳*/
	@XmlElements(
			@XmlElement(name = "destination", type = FilePoolForwardDestination.class)
	)
	private List<FilePoolForwardDestination> dess = new ArrayList<FilePoolForwardDestination>();
	
	
	 public RemoteFilePoolConfig(String name) {
	        super(name);
	    }
	
	 public RemoteFilePoolConfig() {
	}
	
	/**
	 * Returns a new list each time, so callers cannot add or remove entries through it. The
	 * destination objects themselves are shared.
	 */
	public List<FilePoolForwardDestination> getDestinations() {
        return new ArrayList<FilePoolForwardDestination>(dess);
    }

    /**
     * Throws a RuntimeException on the first duplicate key and leaves the current list untouched.
     * Otherwise it keeps a reference to the caller's list, not a copy.
     */
    public void setDestinations(List<FilePoolForwardDestination> dess) {
        checkDestinations(dess);
        this.dess = dess;
    }

    /**
     * Returns false and changes nothing when a destination with the same pool and router already
     * exists. For example, adding P1 on R1 twice gives true and then false.
     */
    public boolean addDestination(FilePoolForwardDestination dest){
        String key = buildDestKey(dest);
        for(FilePoolForwardDestination old:dess){
            String oldKey = buildDestKey(old);
            if(oldKey.equals(key)){
                return false;
            }
        }
        dess.add(dest);
        return true;
    }
    /**
     * Matches by key, not by object identity, so a new object with the same pool and router names
     * removes the stored one.
     */
    public boolean removeDestination(FilePoolForwardDestination dest){
        String key = buildDestKey(dest);
        for(FilePoolForwardDestination old:dess){
            String oldKey = buildDestKey(old);
            if(oldKey.equals(key)){
                // Returning right after the removal means the loop never continues over the
                // changed list, so no ConcurrentModificationException arises from the foreach.
                dess.remove(old);
                return true;
            }
        }
        return false;
    }

    /**
     * The key is built inline in the same way as buildDestKey. Null names are concatenated as the
     * text "null", so two destinations with no pool name on the same router also count as
     * duplicates.
     */
    private void checkDestinations(List<FilePoolForwardDestination> dess) {
        Set<String> keys = new HashSet<String>();
        for(FilePoolForwardDestination dest:dess){
            String key = dest.getPoolName()+"@"+dest.getRouterName();
            if(keys.contains(key)){
                throw new RuntimeException("Dups destination:"+key);
            }
            keys.add(key);
        }
    }

    private String buildDestKey(FilePoolForwardDestination dest) {
        String key = dest.getPoolName()+"@"+dest.getRouterName();
        return key;
    }
    
    public int getMsgPriorty() {
		return msgPriorty;
	}
    
    /**
     * Only 0 to 9 is kept: 7 stays 7, while 12 or -1 becomes 4.
     */
    public void setMsgPriorty(int priority) {
    	this.msgPriorty = priority>=0&&priority<=9?priority:DEFAULT_MESSAGE_PRIORITY;
    }

    public PoolType getPoolType() {
        return TYPE;
    }
    
    /**
     * Puts the live destination list into the map, not a copy, alongside the priority.
     */
    public Map<String, Object> toAttributeList() {
        Map<String, Object> map = super.toAttributeList();
        map.put("MsgPriority", msgPriorty);
        map.put("Destinations", dess);
        return map;
    }
    
    /**
     * Requires a same-named RemoteFilePoolConfig and copies the pool settings through the parent
     * chain first.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (!(config instanceof RemoteFilePoolConfig) ||!getName().equals(config.getName())) {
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
        RemoteFilePoolConfig topicCfg = (RemoteFilePoolConfig) config;
        // Assigns the source's list reference without a duplicate check or copy, so afterwards
        // both configs hold the same list object.
        this.dess = topicCfg.dess;
        this.msgPriorty = topicCfg.msgPriorty;
    }
}
