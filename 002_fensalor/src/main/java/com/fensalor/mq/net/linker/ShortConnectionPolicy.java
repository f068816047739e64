package com.fensalor.mq.net.linker;

/**
 * Decides, in short-connection mode, whether a link activator may open a new connection on this
 * scheduling pass.
 */
public interface ShortConnectionPolicy {
	/**
	 * True lets this pass open a new connection; false skips it.
	 */
	boolean createShortConnectionable();
}
