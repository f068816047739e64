/*
 * Reports fixed version facts to JMS clients: the JMS 1.1 level, provider version 1.0, and the
 * JMSX properties. The value methods return constants, and the property list is built fresh on
 * each call.
 */
package com.fensalor.jms.client;

import com.fensalor.mq.message.JmsExtentedProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.ConnectionMetaData;

/**
 * JMS 1.1 provider; the JMSX properties listed are those the messages carry.
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData {

    public ConnectionMetaDataImpl() {
    }

    /**
     * The major and minor numbers below must stay in step with this string: "1.1" splits into
     * major 1 and minor 1.
     */
    public String getJMSVersion() {
        return "1.1";
    }

    public int getJMSMajorVersion() {
        return 1;
    }

    public int getJMSMinorVersion() {
        return 1;
    }

    public String getJMSProviderName() {
        return "Fensalor MQ";
    }

    public String getProviderVersion() {
        return "1.0";
    }

    public int getProviderMajorVersion() {
        return 1;
    }

    public int getProviderMinorVersion() {
        return 0;
    }

    public Enumeration<String> getJMSXPropertyNames() {
        // Builds a new enumeration over three constants on each call, so each caller can walk its
        // own copy once: delivery count, group id and group sequence.
        return Collections.enumeration(Arrays.asList(JmsExtentedProperties.JMSX_DELIVERY_COUNT,
                JmsExtentedProperties.JMSX_GROUP_ID, JmsExtentedProperties.JMSX_GROUP_SEQ));
    }
}
