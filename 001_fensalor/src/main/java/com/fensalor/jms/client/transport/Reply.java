/*
 * Marker type for serializable results that answer a transport request.
 */
package com.fensalor.jms.client.transport;

import java.io.Serializable;

public interface Reply extends Serializable {}
