/*
 * Base class for the management beans of one kind of resource. Subclasses supply only the resource
 * type and subtype. Most operations hand off to the shared `ResourceManager` instance. The type
 * and subtype are used to query the MBean server and build object names. `getConfig` and
 * `getConfigs` read configurations first from the `ResourceManager` map and otherwise through a
 * `ManagedResource` proxy obtained from the micro container.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.QueueType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.MessageStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * T is the configuration class that `getConfig` and `getConfigs` return; their casts to T are
 * unchecked, so a subclass must pick a T that matches the configs stored under its resource type.
 */
public abstract class ResourceManagerAdaptor<T extends ResourceConfig> extends MQManager implements ResourceManagerAdaptorMBean<T> {

  public ResourceManagerAdaptor(String name) {
    super(name);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void startService() throws Exception {}

  /**
   * {@inheritDoc}
   */
  @Override
  protected void stopService() throws Exception {}

  public void addResource(ResourceConfig c) {
    ResourceManager.getInstance().addResource(c);
  }

  /**
   * Paired with `getResourceType()` in every MBean query and object-name build below, so both must
   * agree with how this subclass's resources are registered.
   */
  public abstract EnumType getSubType(); 
  
  public abstract ResourceType getResourceType();
  
  /**
   * {@inheritDoc}
   */
  public ObjectName createResource(ResourceConfig c) throws Exception {
    return ResourceManager.getInstance().createResource(c);
  }


  public ResourceConfig getResource(ResourceType type,String name) {
    return ResourceManager.getInstance().getResource(type, name);
  }

  /**
   * {@inheritDoc}
   */
  public ObjectName getResource(String name) {
    // Looks the name up only under this adaptor's own resource type and returns the object name
    // held by the stored config.
    return ResourceManager.getInstance().getResource(getResourceType(), name).getObjectName();
  }

  public int getResourceCount() {
    // Counts MBeans found by the non-system query for this type and subtype, with no name pattern;
    // system resources are counted by `getSystemResourceCount` instead.
    return MBeanUtils.queryResourceObjectName(getResourceType(), getSubType(), null, getMBeanServer()).size();
  }

  public int getSystemResourceCount() {
    return MBeanUtils.querySystemResourceObjectName(getResourceType(), getSubType(), null, getMBeanServer()).size();
  }

  public String getResourceFile() {
    return ResourceManager.getInstance().getResourceFile();
  }

  public Map<Object, Map<String, ResourceConfig>> getResources() {
    return ResourceManager.getInstance().getResources();
  }

  public Map<String, ResourceConfig> getResources(ResourceType type) {
    return ResourceManager.getInstance().getResources(type);
  }

  /**
   * This method's type parameter T is separate from the class's T, so the element type is whatever
   * the caller assigns to.
   */
  public <T extends ResourceConfig> List<T> listResource(ResourceType n) throws Exception {
    return ResourceManager.getInstance().listResource(n);
  }


  public List<ResourceConfig> listResource(ResourceFilter filter) {
    return ResourceManager.getInstance().listResource(filter);
  }

  public void removeResource(ResourceConfig c) throws Exception {
    ResourceManager.getInstance().removeResource(c);
  }
  
  public void removeResource(ResourceType type,String name) throws Exception {
    ResourceManager.getInstance().removeResource(type, name);
  }
  
  public MessageStore createTemporaryMessageStore(String name) throws Exception {  
    // The store comes from the server's temporary-store provider, keyed by the server's router
    // name, the fixed category "temp" and the given name.
    return MQServer.getInstance().getMessageTempStoreProvider().createMessageStore(
            MQServer.getInstance().getRouterName(), "temp", name);
  }

  public void removeResources(ResourceType type) throws Exception {
    ResourceManager.getInstance().removeResources(type);
  }

  public void restartResource(ResourceConfig c) throws Exception {
    ResourceManager.getInstance().restartResource(c);
  }

  public void setResourceFile(String file) {
    // Always throws; the resource file can be read through `getResourceFile` but never changed
    // from here.
    throw new UnsupportedOperationException();
  }

  public void startResource(ResourceConfig c) throws Exception {
    ResourceManager.getInstance().startResource(c);
  }

  public void stopResource(ResourceConfig c) throws Exception {
    ResourceManager.getInstance().stopResource(c);
  }

  /**
   * The method-level T hides the class's T, so the result has the same type as the argument rather
   * than the adaptor's config type.
   */
  public <T extends ResourceConfig> T viewResource(T c) {
    return ResourceManager.getInstance().viewResource(c);
  }

  public ObjectName[] getQueues(QueueType type,boolean isTemporary) {
    return ResourceManager.getInstance().getQueues(type, isTemporary);
  }

  /**
   * {@inheritDoc}
   */
  public ObjectName[] getResources(ResourceType resourceType, EnumType subType, String namePattern, Boolean system) {
    return ResourceManager.getInstance().getResources(resourceType, subType, namePattern, system);
  }
  
  /**
   * {@inheritDoc}
   */
  public T getConfig(String name) {
    // First looks in the `ResourceManager` map under this adaptor's resource type; a hit is
    // returned directly without touching the MBean server.
    Map<String, ResourceConfig> resmap = getResources().get(getResourceType());
    ResourceConfig res = resmap.get(name);
    if( res != null )
      return (T)res;    
    ObjectName objectName;
    // On a miss, the name decides which object-name form to build, so system resources resolve to
    // their separate naming scheme.
    if(MBeanUtils.isSystemResource(name))
      objectName = MBeanUtils.createSystemResourceObjectName(getResourceType(), getSubType(), name);
    else
      objectName = MBeanUtils.createResourceObjectName(getResourceType(), getSubType(), name);
    // The config is then read live from the registered bean through its `ManagedResource`
    // interface.
    ManagedResource mr = getMQMicroContainer().getMBeanInterface(objectName, ManagedResource.class);
    return (T)mr.getConfig();
  }

  /**
   * {@inheritDoc}
   */
  public List<T> getConfigs(boolean system) {
    List<T> ret = new ArrayList<T>();
    
    // The flag selects which MBean query runs; the list order follows the returned set's
    // iteration.
    Set<ObjectName> all = null;
    if( system )
      all = MBeanUtils.querySystemResourceObjectName(getResourceType(), getSubType(), null, getMBeanServer());
    else
      all = MBeanUtils.queryResourceObjectName(getResourceType(), getSubType(), null, getMBeanServer());
    if( all != null ) {
      for( ObjectName name: all ) {
        ManagedResource mr = getMQMicroContainer().getMBeanInterface(name, ManagedResource.class);
        ret.add((T)mr.getConfig());
      }
    }
    
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public List<T> getConfigs() {
    List<T> ret = new ArrayList<T>();
    // System configs come first, then non-system ones; each comes from its own MBean query, not
    // from the `ResourceManager` map.
    ret.addAll(this.getConfigs(true));
    ret.addAll(this.getConfigs(false));
    return ret;
  }
}
