/*
 * Callback interface that receives a wire message through onMessage.
 */
package com.fensalor.mq.message;

public interface WireMessageListener {
	void onMessage(WireMessage msg);
}
