/*
 * Tracks the file pools of one pool type and drives their JMX lifecycle, while subclasses supply
 * the pool type and the live name-to-pool map. A FileStoreProvider and a FileResourceRegistry have
 * to be injected before use: startService rejects a missing provider, and the config lookups read
 * the registry. New pool objects are built through the provider by the create methods. They enter
 * or leave the live map only through addFilePool and removeFilePool(F), which the managed pool
 * MBeans call as they start and stop. Starting and stopping the pool MBeans goes through the
 * container, selected by an MBean query on this manager's pool type.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.file.server.FileResourceRegistry;
import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.FileTransportException;
import com.fensalor.mq.file.server.FileTransportServiceMBean;
import com.fensalor.mq.file.server.pool.FilePool;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.file.server.provider.FileStoreProvider;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.ManagedStoreProviderMBean;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

public abstract class FilePoolManager<T extends FilePoolConfig, F extends FilePool> extends MQManager implements FilePoolManagerMBean<T> {
    private Map<String, AtomicInteger> consumers = new ConcurrentHashMap<String, AtomicInteger>();
    private FileStoreProvider provider;
    private ObjectName providerName;
    /**
     * Holds the stored pool configs and stays null until setFileResourceRegistry is called, so the
     * config, count and listing methods need it set first.
     */
    protected FileResourceRegistry registry;

    public FilePoolManager(String managerName ) {
        super(managerName);
    }

    /**
     * Lookups, adds and removes in this class all act on the map returned here, so they share
     * state only if a subclass returns the same instance each time.
     */
    protected abstract Map<String, F> getFilePools();

    @Override
    public ObjectName getProviderName(){
        return providerName;
    }

    @Override
    public ObjectName getParent() {
        return FileTransportServiceMBean.OBJECT_NAME;
    }

    public void setFileResourceRegistry( FileResourceRegistry reg ){
        this.registry = reg;
    }

    public F getFilePool( String poolName ) {
        return getFilePools().get( poolName );
    }

    public void setFileStoreProvider( FileStoreProvider fp ) {
        this.provider = fp;
    }

    public boolean isFilePoolContains( String poolName ) {
        return getFilePools().containsKey( poolName );
    }

    @Override
    public void startService() throws Exception {
        if ( provider == null ){
            throw new Exception("FileStoreProvider is null");
        }
        // The provider must also be a ManagedStoreProviderMBean; its object name is cached here
        // for getProviderName. A provider of another type fails this cast and the service does not
        // start.
        providerName = ((ManagedStoreProviderMBean)provider).getObjectName();

        // The query is limited to FilePool MBeans of this manager's pool type.
        getMQMicroContainer().startMBean( MBeanUtils.queryResourceObjectName( ResourceType.FilePool, getPoolType(), null, getMBeanServer() ));
    }

    @Override
    public void stopService() throws Exception {
        // The MBeans are stopped first, and then each pool still in the live map is stopped
        // directly. A managed pool takes itself off the map when its MBean stops, so the loop only
        // finds pools that were not taken out that way.
        getMQMicroContainer().stopMBean( MBeanUtils.queryResourceObjectName( ResourceType.FilePool, getPoolType(), null, getMBeanServer() ));
        for(F pool : getFilePools().values()) {
            try {
                pool.stop();
            }catch( Exception ex ) {
                log.debug("Error occurred while stopping remote file pool: " + pool.getPoolName());
            }
        }
    }

    public LocalFilePool createLocalFilePool( String poolName) throws FileTransportException {
        // The check only sees pools in the live map, so a configured but stopped pool passes and
        // the provider builds a new pool object. The managed pools call this before adding their
        // pool to the map, which is why their own first start is not refused.
        if ( !isFilePoolContains( poolName ) ) {
            return getFileStoreProvider().createLocalFilePool( poolName, MQServer.getInstance() );
        } 
        throw new FileStoreException("file pool already exists: " + poolName);
    }

    public RemoteFilePool createRemoteFilePool( String poolName) throws FileTransportException {
        if ( !isFilePoolContains( poolName ) ) {
            return getFileStoreProvider().createRemoteFilePool( poolName, MQServer.getInstance()  );
        }
        throw new FileStoreException("file pool already exists: " + poolName);
    }

    public FileStoreProvider getFileStoreProvider() {
        return provider;
    }

    public void removeFilePool( T config ) throws Exception{
        // Invokes the pool MBean's no-argument "remove" operation by name, so the removal work
        // happens in that MBean rather than here.
        getMQMicroContainer().invoke( config.getObjectName(), "remove", new Object[]{}, new String[]{} );
    }

    public void startFilePool( T config ) {
        getMQMicroContainer().startMBean( config.getObjectName() );
    }

    public void stopFilePool( T config ) {
        getMQMicroContainer().stopMBean( config.getObjectName() );
    }

    public T getFilePoolConfig( String poolName ) {
        // This is an unchecked cast of whatever the registry holds under this manager's pool type
        // and the given name; RemoteFilePoolManager treats a null result as no such pool.
        return (T) registry.getConfig( getPoolType(), poolName );
    }

    public int getFilePoolCount() {
        return registry.getFilePoolCount( getPoolType() );
    }

    public Set<ObjectName > getFilePoolNames(){
        return MBeanUtils.queryResourceObjectName( ResourceType.FilePool, getPoolType(),  null, getMBeanServer() );
    }

    public Set<String> listFilePools() {
        // Names go into a set, so duplicate config names collapse to one entry, and an empty
        // registry yields an empty set.
        Set set = new HashSet();
        for( FilePoolConfig config : registry.getConfig( getPoolType() ) ) {
            set.add( config.getName() );
        }
        return set;
    }

    public void removeFilePool( F pool ) {
        // Only drops the pool from the live map by its name; the pool is not stopped, and its
        // MBean and config stay as they are.
        getFilePools().remove( pool.getPoolName() );
    }

    public void addFilePool(F pool) {
        // Replaces any pool already mapped under the same name.
        getFilePools().put(pool.getPoolName(), pool);
    }

}
