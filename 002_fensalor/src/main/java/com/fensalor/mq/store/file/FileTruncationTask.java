package com.fensalor.mq.store.file;

import com.fensalor.util.DBM;
import com.fensalor.util.NewDBM;

import java.util.ArrayList;
import java.util.List;

/**
 * Truncation task which is scheduled periodically
 * by <code>DBMStoreProvider</code>.
 *
 * <p> Each run rebuilds all the opened dbm files
 * with the configured truncation size.
 */
public class FileTruncationTask implements Runnable {

	/** Containing all the opened dbm-mq file. */
	private static List<Object> dbms = new ArrayList<Object>();

	/** |size| increase to which truncation is forced to execute. */
	private long truncationSize;

	/**
	 * Construct a task with given truncation size.
	 *
	 * @param m truncation size in M
	 */
	FileTruncationTask(long m) {
		// Megabytes to bytes: 500 gives 524,288,000.
		truncationSize = m * 1024 * 1024;
	}

	/**
	 * Add a dbm file to the container when opened.
	 *
	 * @param db current dbm to be added
	 */
	public static synchronized void addDBM(Object db) {
		dbms.add(db);
	}

	/**
	 * Remove a dbm file which is to be closed soon.
	 *
	 * @param db current dbm to be removed
	 */
	public static synchronized boolean removeDBM(Object db) {
		return dbms.remove(db);
	}

	/**
	 * Truncation task: rebuilding all the dbm files in the container.
	 */
	public void run() {
		// The copy is taken under the class lock so open and close can run during long rebuilds.
		List<Object> snapshot;
		synchronized(FileTruncationTask.class) {
			snapshot = new ArrayList<Object>(dbms);
		}
		for(Object db: snapshot) {
			try {
				// Anything not a DBM is cast to NewDBM; one file's failure is swallowed so the
				// rest still rebuild.
				if(db instanceof DBM) {
					((DBM)db).rebuild(truncationSize);
				}
				else {
					((NewDBM)db).rebuild(truncationSize);
				}
			}
			catch(Exception ex) {
				// ignore
			}
		}
	}
}
