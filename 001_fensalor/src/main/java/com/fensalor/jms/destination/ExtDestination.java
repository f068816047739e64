/*
 * Destination that also reports a type and an extended name alongside its name and address.
 */
package com.fensalor.jms.destination;

import javax.jms.Destination;

public interface ExtDestination extends Destination {

	public String type();

	public String getExtName();

	public String getName();

	public String getAddress();
}
