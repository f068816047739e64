/*
 * Marker management interface for the in-memory store provider; it adds no members.
 */
package com.fensalor.mq.store.memory;

import com.fensalor.mq.store.ManagedStoreProviderMBean;

public interface MemoryMessageStoreProviderMBean extends ManagedStoreProviderMBean {

}
