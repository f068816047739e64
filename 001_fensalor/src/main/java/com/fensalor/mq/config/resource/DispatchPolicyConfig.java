package com.fensalor.mq.config.resource;

/**
 * Title: MQ
 * Description: Defines dispatch policy interface to static define dispatch policies.
 */
public interface DispatchPolicyConfig {
	/**
	 * Policy codes held as plain ints; no check limits DispatchListConfig.policy to these three.
	 */
	public static final int DISCARD_THE_NEWEST = 0;
	public static final int DISCARD_THE_OLDEST = 1;
	public static final int WAIT_FOR_ALL = 2;
}
