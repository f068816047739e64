/*
 * Management interface for a manager of processors addressed by name. A processor is added either
 * from name, class and JNDI-names strings or from a ProcesserConfig. It can then be started,
 * stopped, removed, queried for running state and listed by configuration. Its ObjectName is fixed
 * from the Manager type and SERVICE_NAME.
 */
package com.fensalor.mq.processer;

import com.fensalor.mq.config.processer.ProcesserConfig;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;

import javax.management.ObjectName;

public interface ProcesserManagerMBean extends MQManagerMBean {
  public static final String SERVICE_NAME="ProcesserManager";
  public static final ObjectName OBJECT_NAME=MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);

  void addProcesser(String cname,String cls,String jndiNames) throws Exception;
  void addProcesser(ProcesserConfig cfg) throws Exception;

  boolean removeProcesser(String cname) throws Exception;
  boolean stopProcesser(String cname);
  boolean startProcesser(String cname) throws Exception;

  List<ProcesserConfig> getProcessers();
  ProcesserConfig getProcesser(String cname);

  boolean isProcesserRunning(String cname);
}
