/*
 * Empty class declaring no fields, constructors or methods of its own.
 */
package com.fensalor.mq.manager;

public class ServiceControlNotification {
}
