package com.fensalor.mq.cluster;

import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;

import javax.management.ObjectName;

public interface ClusterManagerMBean extends MQManagerMBean {
    static final String     SERVICE_NAME = "ClusterManager" ;
    /**
     * Built once when the interface loads, from MQType.Manager and SERVICE_NAME.
     */
    public static final ObjectName     OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);
    
    /**
     * getter and setter for cluster transmit template.
     */
    public String getClusterTransmitTemplateName();
    
    public void setClusterTransmitTemplateName(String tempname) ;
    
    /**
     * remove the cluster destination that the name is <tt>qname</tt>.
     */
    public boolean removeCluster(String qname) throws Exception ;

    /**
     * get all the cluster members. 
     */
    public List<ClusterInfo> getClusterMember() ;
}
