/*
 * Management interface declaring lookups between extension-module and module names, plus a config
 * file path attribute. Its JMX ObjectName is fixed from the Module type and SERVICE_NAME.
 */
package com.fensalor.mq.module;

import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServiceMBean;

import javax.management.ObjectName;

public interface MQModuleRegistryMBean extends MQServiceMBean{
  public static final String SERVICE_NAME="MQModuleRegistry";
  /**
   * Computed once when the interface is initialized, so every implementation sees the same name.
   */
  public static final ObjectName OBJECT_NAME=MBeanUtils.createObjectName(MQType.Module,SERVICE_NAME);


  String getModuleName(String extModule);

  String[] getExtModuleNames(String moduleName);

  void setConfigFile(String cnfFile);

  String getConfigFile();
}
