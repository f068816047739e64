package com.fensalor.mq.record;

import java.io.Serializable;

/**
 * Queue repository strategies
 * 
 * 
 */
public final class RecordRepositoryPolicy implements Cloneable, Serializable {

	private static final long serialVersionUID = 3907970382704236847L;
	
	/** Persistent */
	public static final String DEF_PERSISTENT = "NON";
	
	/** At the time of commit persistent disk */
	public static final boolean DEF_FLUSH = true;

	/** Message issued.Most preservation time for the default value of 0 */
	public static final long DEF_EXPIRATION = 0L;

	/** Message the largest keep */
	public static final int DEF_MAX_KEEP = 500;


	/** Message issued.The largest keep */
	private int maxKeep = DEF_MAX_KEEP;

	/**
	 * The default "NON" is the key under which RecordStoreManager registers the non-persistent
	 * provider.
	 */
	private String persistent = DEF_PERSISTENT;

	private boolean flush = DEF_FLUSH;

	/** Message issued.The largest keep time [ms] */
	private long expiration = DEF_EXPIRATION;

	

	
	/**
	 * Message issued.The largest keep
	 * */
	public int getMaxKeep() {
		return maxKeep;
	}

	/**
	 * Message issued.The largest keep
	 * */
	public void setMaxKeep(int maxKeep) {
		this.maxKeep = maxKeep;
	}

	/**
	 * Record whether long
	 * */
	public String getPersistent() {
		return persistent;
	}

	/**
	 * Record whether long
	 * */
	public void setPersistent(String persistent) {
		this.persistent = persistent;
	}

	/**
	 * Persistent whether disk
	 * */
	public boolean isFlush() {
		return flush;
	}

	/**
	 * Persistent whether disk
	 * */
	public void setFlush(boolean flush) {
		this.flush = flush;
	}

	/**
	 * Get largest keep time
	 * 
	 * @return long Longest keep time
	 */
	public long getExpiration() {
		return expiration;
	}

	/**
	 * Set maximum retention time
	 * 
	 * @param newExpiration the expiration to set
	 */
	public void setExpiration(long newExpiration) {
		expiration = newExpiration;
	}


	/**
	 * Shallow copy; every field is a primitive or a String, so the clone shares no mutable state.
	 */
	public RecordRepositoryPolicy clone() {
		try {
			return (RecordRepositoryPolicy) super.clone();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
