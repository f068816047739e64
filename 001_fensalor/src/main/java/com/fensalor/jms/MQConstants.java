/*
 * Shared string constants for the JMS layer: the JMS queue and topic interface names, the admin
 * connection factory name, the provider id suffix, durability and acknowledge-mode labels, and the
 * dead-letter queue name.
 */
package com.fensalor.jms;

public interface MQConstants {
    public static final String       QUEUE                              = "javax.jms.Queue";
    public static final String       TOPIC                              = "javax.jms.Topic";
    public static final String       SYSTEM_ADMIN_CONNECTION_FACTORY    = "SYSTEM.ADMIN_CONNECTION_FACTORY";
    public static final String       JMS_MESSAGE_PROVIDER_ID            = ":jms";
    public static final String       DURABLE                            = "Durable";
    public static final String       NONDURABLE                         = "NonDurable";
    public static final String       AUTOACKNOWLEDGE                    = "Auto-acknowledge";
    public static final String       DUPSOKACKNOWLEDGE                  = "Dups-ok-acknowledge";
    public static final String       UNDELIVERABLE_QUEUE                = "SYSTEM.DEAD_LETTER";
}
