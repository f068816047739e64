/*
 * Option keys read from a destination; the consumer constructor reads the three Policy.Ack keys to
 * build its acknowledgement policy.
 */
package com.fensalor.jms.client;

public interface ClientURLOptionConstants {
    String POLICY_SEND_BATCHING = "Policy.Send.Batching";
    String POLICY_ACK_PRE = "Policy.Ack.Pre";
    String POLICY_ACK_ASYNC = "Policy.Ack.Async";
    String POLICY_ACK_BATCHING = "Policy.Ack.Batching";
    String POLICY_PRE_FETCH_WINDOW = "Policy.PreFetch.Window";
    String POLICY_PRE_FETCH_FACTOR = "Policy.PreFetch.Factor";
}
