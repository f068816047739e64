/*
 * One next hop for a remote file pool: the router, the pool on that router, how many forwarders to
 * run, and how often to scan. Router and pool names are required in XML and checked by validate.
 * The forwarder count and interval setters replace values out of range with the defaults.
 */
package com.fensalor.mq.config.file;

import com.fensalor.mq.config.Validater;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class FilePoolForwardDestination implements Serializable {

    private static final long serialVersionUID = -3824698584109472747L;
    
    public static final int DEFAULT_FORWARDER_NUM = 1;
    public static final int DEFAULT_FORWARDER_INTERVAL = 30000;
    /**目标pool所属router*/
    @XmlElement(name = "router-name", required = true)
    private String routerName;
    /**下一跳FilePool名称*/
    @XmlElement(name = "pool-name", required = true)
    private String poolName;
    
    /**forwarder的数目*/
	@XmlElement(name = "forwarder-num")
	private int forwarderNum = DEFAULT_FORWARDER_NUM;
	
	/**forward扫描间隔,小于10s或者为负数，则为30s*/
	@XmlElement(name = "forward-interval")
	private int forwardInterval = DEFAULT_FORWARDER_INTERVAL;

    public FilePoolForwardDestination() {
    }

	public String getRouterName() {
        return routerName;
    }

    public void setRouterName(String routerName) {
        this.routerName = routerName;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getForwardInterval() {
		return forwardInterval;
	}
	
	/**
	 * Any interval under 10000 becomes 30000, including negatives: 5000 becomes 30000 and 10000 is
	 * kept. The comparison uses the parameter before assignment, so the replaced value itself is
	 * never rechecked.
	 */
	public void setForwardInterval(int forwardInterval) {
		if(forwardInterval<10*1000){
			forwardInterval = DEFAULT_FORWARDER_INTERVAL;
		}
		this.forwardInterval = forwardInterval;
	}
	public void setPoolName(String poolName) {
        this.poolName = poolName;
    }
	public int getForwarderNum() {
		return forwarderNum;
	}
	
	/**
	 * For example, 0 or -2 becomes 1, while 3 is stored as given.
	 */
	public void setForwarderNum(int forwarderNum) {
		if(forwarderNum <=0){
			forwarderNum = DEFAULT_FORWARDER_NUM;
		}
		this.forwarderNum = forwarderNum;
	}   
    /**
     * Only the two names are checked, through validateLeagl. The forwarder count and interval are
     * not checked here, because their setters already replace bad values.
     */
    public void validate() throws Exception {
        Validater.validateLeagl(routerName, "Router Name");
        Validater.validateLeagl(poolName, "Pool Name");
    }

}
