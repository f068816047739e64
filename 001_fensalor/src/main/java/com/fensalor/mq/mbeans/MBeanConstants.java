package com.fensalor.mq.mbeans;

abstract public interface MBeanConstants {
	/**
	 * Kept separate from DOMAIN_FENSALOR so both domain names stay available.
	 */
	public final String DOMAIN_FENSALOR_MQ = "com.fensalor.mq";
	public final String DOMAIN_FENSALOR = "fensalor";
	public final String MQ_ROOT = "mxbeans";
	public final String SystemResourcePrefix = "SYSTEM.";
}
