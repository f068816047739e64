/*
 * An empty marker interface that declares no methods or constants.
 */
package com.fensalor.mq.container;

public interface RegistrationListenerFilter{
}
