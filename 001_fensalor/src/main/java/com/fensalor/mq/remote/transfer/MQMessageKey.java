/*
 * Empty abstract type identifying a message; targets commit and sources acknowledge by it.
 */
package com.fensalor.mq.remote.transfer;

public abstract class MQMessageKey {

}
