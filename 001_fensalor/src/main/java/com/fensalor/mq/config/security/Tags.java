/*
 * Element names shared by the security config reader and writer. Each constant is the literal tag
 * name that XmlReader and XmlWriter calls match or emit.
 */
package com.fensalor.mq.config.security;

/**
 * 配置文件中的所有标记.
 */
public interface Tags {

    // 队列或主题名称
    String QUEUE_NAME = "queue-name";
    /**
     * Read as alternatives to the two pattern tags, but never written; output uses the pattern
     * tags only.
     */
    String TOPIC_NAME = "topic-name";

    // 描述
    String DESCRIPTION = "description";

    // mq-security-config
    String MQ_SECURITY_CONFIG = "mq-security-config";

    // destination-permission
    String DESTINATION_PERMISSION = "destination-permission";

    // destination-method
    String DESTINATION_METHOD = "destination-method";

    // queue-name-pattern
    String QUEUE_NAME_PATTERN = "queue-name-pattern";

    // topic-name-pattern
    String TOPIC_NAME_PATTERN = "topic-name-pattern";

    // method-name
    String METHOD_NAME = "method-name";

    // allow, deny, allow-all, deny-all 等
    String ALLOW = "allow";
    /**
     * deny and allow take a method name as text, while allow-all and deny-all are empty elements.
     */
    String DENY = "deny";
    String ALLOW_ALL = "allow-all";
    String DENY_ALL = "deny-all";

    // security-role
    String SECURITY_ROLE = "security-role";
    /**
     * Appears both inside security-role and directly inside destination-permission, where it lists
     * roles for every method entry.
     */
    String ROLE_NAME = "role-name";
    String PRINCIPAL = "principal";
    String GROUP = "group";
}
