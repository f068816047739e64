/*
 * Backs file pools with DBMFilePoolUnitStoreImpl stores kept in per-unit directories under
 * storeDirectory/file/poolName. Creating a unit store works out how many file stores the unit
 * needs from the requested size and unitMaxSize and writes that count to store.cfg in the unit
 * directory. Pool creation later rebuilds each UUID-named unit by reading the count back. The unit
 * maximum size and store directory are MBean attributes whose setters ignore invalid values and
 * send change notifications.
 */
package com.fensalor.mq.file.server.provider.dbm;

import com.fensalor.mq.file.server.FileStoreException;
import com.fensalor.mq.file.server.pool.LocalFilePool;
import com.fensalor.mq.file.server.pool.RemoteFilePool;
import com.fensalor.mq.file.server.pool.unit.LocalFilePoolUnit;
import com.fensalor.mq.file.server.pool.unit.RemoteFilePoolUnit;
import com.fensalor.mq.file.server.provider.FileStoreProvider;
import com.fensalor.mq.file.server.store.DBMFilePoolUnitStoreImpl;
import com.fensalor.mq.file.server.store.FilePoolUnitStore;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.store.ManagedStoreProvider;
import com.fensalor.mq.store.StoreProviderType;
import com.fensalor.mq.util.StringUtils;
import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.management.ObjectName;

public class DBMFileStoreProvider extends ManagedStoreProvider implements
		DBMFileStoreProviderMBean, FileStoreProvider {

	/**
	 * Per-unit file holding a single int written by DataOutputStream: the number of file stores in
	 * that unit.
	 */
	private static final String DEF_CFG = "store.cfg";

	/**
	 * Default unit size limit in MB, so 4 * 1024 MB is 4 GB.
	 */
	public static final long DEF_UNIT_MAX_SIZE = 4 * 1024;

	public static final String DEF_STORE_DIR = "store/pool/dbm";

	private String storeDirectory = DEF_STORE_DIR;

	private long unitMaxSize = DEF_UNIT_MAX_SIZE;

	public DBMFileStoreProvider(String name) {
		super(MQType.StoreProvider.toString(), name);
	}

	/**
	 * Reports the server's ObjectName as this MBean's parent.
	 */
	@Override
	public ObjectName getParent() {
		return MQServer.OBJECT_NAME;
	}

	public long getUnitMaxSize() {
		return unitMaxSize;
	}

	public String getStoreDirectory() {
		return storeDirectory;
	}

	public void setUnitMaxSize(long unitMaxSize) {
		// Zero, negative or unchanged values are ignored silently, so no notification fires for
		// them.
		if (unitMaxSize > 0 && unitMaxSize != this.unitMaxSize) {
			long oldUnitMaxSize = this.unitMaxSize;
			this.unitMaxSize = unitMaxSize;
			sendAttributeChangeNotification("UnitMaxSize", "java.lang.Long",
					oldUnitMaxSize, unitMaxSize);
		}
	}

	public void setStoreDirectory(String storeDirectory) {
		// Null or empty paths are ignored silently instead of rejected.
		if (storeDirectory != null && storeDirectory.length() != 0) {
			String oldStoreDirectory = this.storeDirectory;
			this.storeDirectory = storeDirectory;
			sendAttributeChangeNotification("StoreDirectory",
					"java.lang.String", oldStoreDirectory, storeDirectory);
		}
	}

	/*
	 * 创建一个LocalFilePool的实例<br> 根据poolName参数和storeDirectory变量，
	 * 在storeDirectory/file/poolName路径下寻找对应的FilePoolUnit<br> 即寻找符合UUID格式的文件夹，作为一个FilePoolUnit实例<br>
	 * 并调用addUnit()方法，将该FilePoolUnit实例添加至LocalFilePool中<br> 全部添加完毕后，返回该LocalFilePool实例
	 */
	public LocalFilePool createLocalFilePool(String poolName, MQServer server)
			throws FileStoreException {
		File poolDir = new File(Config.getFile(storeDirectory)
				+ File.separator + FileStoreProvider.DEF_STORE_TYPE, poolName);
		if (!poolDir.exists() && !poolDir.mkdirs()) {
			throw new FileStoreException("Unable to make directory "
					+ poolDir.getAbsolutePath());
		}
		LocalFilePool pool = new LocalFilePool(poolName, server);
		pool.setFile(poolDir);
		// A UUID-named directory without store.cfg still becomes a unit, but with a null store,
		// since getFilePoolUnitStore returns null in that case.
		for (File unitDir : poolDir.listFiles()) {
			if (unitDir.exists() && unitDir.isDirectory()
					&& StringUtils.isMatchUUIDStringFormat(unitDir.getName())) {
				pool.addUnit(getLocalFilePoolUnit(unitDir, pool));
			}
		}
		return pool;
	}

	/*
	 * 创建一个RemoteFilePool的实例<br> 根据poolName参数和storeDirectory变量，
	 * 在storeDirectory/file/poolName路径下寻找对应的FilePoolUnit<br> 即寻找符合UUID格式的文件夹，作为一个FilePoolUnit实例<br>
	 * 并调用addUnit()方法，将该FilePoolUnit实例添加至RemoteFilePool中 <br> 全部添加完毕后，返回该RemoteFilePool实例
	 */
	public RemoteFilePool createRemoteFilePool(String poolName, MQServer server)
			throws FileStoreException {
		File poolDir = new File(Config.getFile(storeDirectory)
				+ File.separator + FileStoreProvider.DEF_STORE_TYPE, poolName);
		if (!poolDir.exists() && !poolDir.mkdirs()) {
			throw new FileStoreException("Unable to make directory "
					+ poolDir.getAbsolutePath());
		}
		RemoteFilePool pool = new RemoteFilePool(poolName, server);
		pool.setFile(poolDir);
		for (File unitDir : poolDir.listFiles()) {
			if (unitDir.exists() && unitDir.isDirectory()
					&& StringUtils.isMatchUUIDStringFormat(unitDir.getName())) {
				pool.addUnit(getRemoteFilePoolUnit(unitDir, pool));
			}
		}
		return pool;
	}

	/*
	 * 在dir下创建unitName指定的目录unitDir（如不存在）<br>
	 * 根据size计算FilePoolUnit中的FileStore个数，并写入unitDir下的store.cfg文件<br>
	 * 返回对应的FilePoolUnitStore实例
	 */
	public FilePoolUnitStore createFilePoolUnitStore(File dir, String poolName, String unitName, long size) throws FileStoreException {
		File unitDir = new File(dir,unitName);
		FilePoolUnitStore store = null;
		try {
			// An existing unit directory is reused, but the private overload fails if store.cfg is
			// already there, so a unit cannot be created twice; every failure surfaces as
			// FileStoreException.
			if (unitDir.exists() || unitDir.mkdirs())
				store = createFilePoolUnitStore(unitDir,size);
			else
				throw new Exception("Unable to create FileStore");
		} catch (Exception e) {
			throw new FileStoreException(
					"Error occured when creating FilePoolUnit of "
							+ dir.getName());
		}
		return store;
	}

	private RemoteFilePoolUnit getRemoteFilePoolUnit(File dir,
			RemoteFilePool pool) throws FileStoreException {
		FilePoolUnitStore filePoolUnitStore = getFilePoolUnitStore(dir);
		RemoteFilePoolUnit unit = new RemoteFilePoolUnit(dir.getName(),
				filePoolUnitStore, pool);
		return unit;
	}

	private LocalFilePoolUnit getLocalFilePoolUnit(File dir, LocalFilePool pool)
			throws FileStoreException {
		FilePoolUnitStore filePoolUnitStore = getFilePoolUnitStore(dir);
		LocalFilePoolUnit unit = new LocalFilePoolUnit(dir.getName(),
				filePoolUnitStore, pool);
		return unit;
	}

	private FilePoolUnitStore getFilePoolUnitStore(File dir) throws FileStoreException {
		File cfgFile = new File(dir, DEF_CFG);
		FilePoolUnitStore filePoolUnitStore = null;
		// A missing store.cfg, or one that is a directory, yields null instead of an error; a file
		// shorter than four bytes fails readInt with an EOFException, reported as a read error.
		if (cfgFile.exists() && !cfgFile.isDirectory()) {
			DataInputStream stream = null;
			int i = 0;
			try {
				stream = new DataInputStream(new FileInputStream(cfgFile));
				i = stream.readInt();
			} catch (IOException e) {
				throw new FileStoreException("error occured when reading cfg",
						e);
			} finally {
				FileUtil.close(stream);
			}
			// The count read here is the one createFilePoolUnitStore wrote, so the unit reopens
			// with the same store count it was created with.
			filePoolUnitStore = new DBMFilePoolUnitStoreImpl(dir, i);
		}
		return filePoolUnitStore;
	}

	private FilePoolUnitStore createFilePoolUnitStore(File dir, long size)
			throws FileStoreException {
		// unitMaxSize is in MB
		int i = (int) (size / (unitMaxSize * (1 << 20)) + 1);
		// The count i above is size divided by unitMaxSize in bytes, rounded down, plus one: with
		// 4096 MB (4294967296 bytes), a 10737418240-byte size gives 2 + 1 = 3, exactly 8589934592
		// bytes also gives 3, and size 0 gives 1.
		DBMFilePoolUnitStoreImpl store = new DBMFilePoolUnitStoreImpl(dir, i);
		File cfgFile = new File(dir, DEF_CFG);
		DataOutputStream stream = null;
		try {
			// createNewFile returns false when store.cfg already exists, which becomes a failure
			// rather than overwriting the recorded count; the store object built above is then
			// discarded.
			if (cfgFile.createNewFile()) {
				stream = new DataOutputStream(
						new FileOutputStream(cfgFile));
				// Written as a 4-byte big-endian int, the format that getFilePoolUnitStore reads
				// back.
				stream.writeInt(i);
			} else {
				throw new Exception("Failed to create file:"+cfgFile.getAbsolutePath());
			}
		} catch (Exception e) {
			throw new FileStoreException("Unable to create FileStore", e);
		} finally {
			FileUtil.close(stream);
		}
		return store;
	}

	public StoreProviderType getStoreType() {
		return StoreProviderType.DBM_4File;
	}

	public void cleanBeforeStart() {

	}
}
