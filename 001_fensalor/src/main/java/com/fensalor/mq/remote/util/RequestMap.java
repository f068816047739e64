/*
 * An empty public class with no fields or methods.
 */
package com.fensalor.mq.remote.util;

public class RequestMap {
}
