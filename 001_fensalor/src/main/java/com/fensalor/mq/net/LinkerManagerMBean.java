/*
 * Management interface for a manager of linkers. It creates a linker from a LinkerConfig and
 * returns the new linker's ObjectName. It then addresses linkers by name to check, start, stop or
 * remove them, and lists their configurations in full, by name or by LinkerType. Its own
 * ObjectName is fixed from the Manager type and SERVICE_NAME.
 */
package com.fensalor.mq.net;

import com.fensalor.mq.config.linker.LinkerConfig;
import com.fensalor.mq.config.linker.LinkerType;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.List;

import javax.management.ObjectName;

public interface LinkerManagerMBean extends MQManagerMBean{
  public static final String SERVICE_NAME="LinkerManager";
  /**
   * Computed once when the interface initializes, shared by all implementations.
   */
  public static final ObjectName OBJECT_NAME=MBeanUtils.createObjectName(MQType.Manager,SERVICE_NAME);

  ObjectName createLinker(LinkerConfig lcfg) throws Exception;


  boolean containsLinker(String lname);

  /**
   * @param lname String
   * @return boolean
   */
  boolean removeLinker(String lname) throws Exception;

  /**
   * @param name String
   * @return boolean
   */
  boolean startLinker(String name) throws Exception;

  /**
   * @param name String
   * @return boolean
   */
  boolean stopLinker(String name);

  /**
   * 清除所有Linker配置，该操作将关闭当前连接
   * @throws Exception
   */
  void clear() throws Exception;


  List<LinkerConfig> getLinkerConfigs();
  LinkerConfig getLinkerConfig(String cname);
  List<LinkerConfig> getLinkerConfigs(LinkerType lt);


  int getActiveConnectionCount();
}
