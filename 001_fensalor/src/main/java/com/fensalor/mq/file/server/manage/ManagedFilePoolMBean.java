/*
 * Management view of one file pool configured by T. It offers tunable maximum size, message size,
 * cache size and blocking settings, plus composite statistics for the whole pool or for one file
 * unit by uuid. It also reports the current used size and can list units, remove one, or clear the
 * pool.
 */
package com.fensalor.mq.file.server.manage;

import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.file.FileTransportInfo;
import com.fensalor.mq.resource.ManagedResourceMBean;

import java.util.List;

import javax.management.openmbean.CompositeData;

public interface ManagedFilePoolMBean<T extends FilePoolConfig> extends ManagedResourceMBean<T> {
	/**
	 * The six statistic item names, in alphabetical order, pair file count with pool space for the
	 * current, maximum and minimum values.
	 */
	public final static String[] STAT_ITEMNAMES = { "CurrentFiles", "CurrentPoolSpace", "MaxFiles", "MaxUsedPoolSpace","MinFiles", "MinUsedPoolSpace" };

	public long getMaxSize();

	public void setMaxSize(long maxSize);
	
	public int getMsgSize();

	public void setMsgSize(int size);

	public int getCacheSize();

	public void setCacheSize(int size);
	
	public CompositeData getUnitStatsData(String fileUuid);

	public CompositeData getStatsData();

	public long getPoolCurSize();

	public int getBlocking();

	public void setBlocking(int blocking);

	public boolean removeFileUnit(String fileUuid) throws Exception;
	
	public void clearFilePool() throws Exception;

	public List<FileTransportInfo> listFilePoolUnits();
	
}
