/*
 * Activation properties for a JMS message endpoint, filled by setters and checked by validate.
 * AbstractMessageEndpointListener reads the destination and delivery limits from it. Destination
 * type, durability and acknowledge mode are stored as strings and compared case-insensitively.
 * isQueue, isTopic, isDurable and getAckMode turn those strings into booleans or Session
 * constants. Defaults are a durable subscription, auto-acknowledge, 5 concurrent deliveries, a
 * 2-second start timeout, 3 redeliveries and an interval of 10.
 */
package com.fensalor.jms.adapter;

import java.io.Serializable;

import javax.jms.Session;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

public class JmsActivationSpec implements ActivationSpec, Serializable {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5630908882396969293L;

    private ResourceAdapter ra;

    private String destinationType = null; // required

    private String destination = null; // required

    private String messageSelector = null;

    /**
     * With Durable as default, a topic activation with no subscription name fails validate unless
     * durability is set to NonDurable or left blank.
     */
    private String subscriptionDurability = "Durable";

    private String acknowledgeMode = "Auto-acknowledge";

    private String clientId = null;

    private String subscriptionName = null; // required if Durable

    private String connectionFactoryJNDIName = null;

    private int maxConcurrentDeliveries = 5;

    /**
     * The listener multiplies this by 1000 and treats 0 or less as no timeout.
     */
    private int startDeliveryTimeout = 2; // In seconds

    private int maxRedeliveries = 3;

    private int redeliveryInterval = 10;
    
    private String userName = null;
    
    private String password = null;

    /**
     * Checks properties in a fixed order and throws on the first problem. The destination type
     * must be Queue or Topic, the destination must be non-empty, durable topic subscriptions need
     * a name, and the numeric limits must be in range. Its only side effect is replacing a null or
     * empty acknowledge mode with Auto-acknowledge.
     */
    public void validate() throws InvalidPropertyException {
        boolean queue;
        boolean durable;

        if (destinationType != null && destinationType.length() != 0) {
            if (destinationType.equalsIgnoreCase("javax.jms.Queue"))
                queue = true;
            else if (destinationType.equalsIgnoreCase("javax.jms.Topic"))
                queue = false;
            else {
                throw new InvalidPropertyException("Unknown destination type: "
                    + destinationType);
            }
        } else
            throw new InvalidPropertyException("Destination type must be provided");

        if (destination == null || destination.length() == 0)
            throw new InvalidPropertyException("Destination name must be provided");

        if (!queue) {
            if (subscriptionDurability != null
                && subscriptionDurability.length() != 0) {
                if (subscriptionDurability.equalsIgnoreCase("Durable"))
                    durable = true;
                else if (subscriptionDurability.equalsIgnoreCase("NonDurable"))
                    durable = false;
                else {
                    throw new InvalidPropertyException("Unknown subscription durability: "
                        + subscriptionDurability);
                }
            } else {
                // Blank durability on a topic counts as non-durable here, although isDurable and
                // isNonDurable both return false for it.
                durable = false;
            }

            if (durable && (subscriptionName == null || subscriptionName.length() == 0))
                throw new InvalidPropertyException("No subscription name specified for durable subscription");
        }

        // Only the auto and dups-ok modes pass, and any other string is rejected.
        if (acknowledgeMode != null && acknowledgeMode.length() != 0) {
            if (!acknowledgeMode.equalsIgnoreCase("Auto-acknowledge")
                && !acknowledgeMode.equalsIgnoreCase("Dups-ok-acknowledge")) {
                throw new InvalidPropertyException("Unknown acknowledge mode: "
                    + acknowledgeMode);
            }
        } else {
            acknowledgeMode = "Auto-acknowledge";
        }

        // Zero concurrent deliveries is rejected, while zero redeliveries and a zero interval are
        // allowed.
        if (maxConcurrentDeliveries <= 0) {
            throw new InvalidPropertyException("maxConcurrentDeliveries must be greater than 0");
        }

        if (maxRedeliveries < 0) {
            throw new InvalidPropertyException("maxRedeliveries cannot be less than 0");
        }

        if (redeliveryInterval < 0) {
            throw new InvalidPropertyException("redeliveryInterval cannot be less than 0");
        }

    }

    public void setResourceAdapter(ResourceAdapter ra) {
        this.ra = ra;
    }

    public ResourceAdapter getResourceAdapter() {
        return ra;
    }

    public void setDestinationType(String destinationType) {
        this.destinationType = destinationType;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public boolean isQueue() {
        // Unlike validate, this returns false for a null or unknown type rather than throwing, so
        // without validate a spec can be neither queue nor topic.
        return "javax.jms.Queue".equalsIgnoreCase(destinationType);
    }

    public boolean isTopic() {
        return "javax.jms.Topic".equalsIgnoreCase(destinationType);
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public void setSubscriptionDurability(String subscriptionDurability) {
        this.subscriptionDurability = subscriptionDurability;
    }

    public String getSubscriptionDurability() {
        return subscriptionDurability;
    }

    /**
     * Looks only at the durability string, so a queue spec holding the default value also reports
     * true.
     */
    public boolean isDurable() {
        return "Durable".equalsIgnoreCase(subscriptionDurability);
    }

    public boolean isNonDurable() {
        return "NonDurable".equalsIgnoreCase(subscriptionDurability);
    }

    public void setAcknowledgeMode(String acknowledgeMode) {
        this.acknowledgeMode = acknowledgeMode;
    }

    public String getAcknowledgeMode() {
        return acknowledgeMode;
    }

    /**
     * Matches case-insensitively, so "DUPS-OK-ACKNOWLEDGE" gives DUPS_OK_ACKNOWLEDGE. Null or
     * unrecognized values fall back to AUTO_ACKNOWLEDGE.
     */
    public int getAckMode() {
        if ("Auto-acknowledge".equalsIgnoreCase(acknowledgeMode)) {
            return Session.AUTO_ACKNOWLEDGE;
        } else if ("Dups-ok-acknowledge".equalsIgnoreCase(acknowledgeMode)) {
            return Session.DUPS_OK_ACKNOWLEDGE;
        }

        return Session.AUTO_ACKNOWLEDGE;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public void setConnectionFactoryJNDIName(String connectionFactoryJNDIName) {
        this.connectionFactoryJNDIName = connectionFactoryJNDIName;
    }

    public String getConnectionFactoryJNDIName() {
        return connectionFactoryJNDIName;
    }

    public void setMaxConcurrentDeliveries(int maxConcurrentDeliveries) {
        this.maxConcurrentDeliveries = maxConcurrentDeliveries;
    }

    public int getMaxConcurrentDeliveries() {
        return maxConcurrentDeliveries;
    }

    /**
     * Value is in seconds, and 0 or less means no limit once the listener converts it.
     */
    public void setStartDeliveryTimeout(int startDeliveryTimeout) {
        this.startDeliveryTimeout = startDeliveryTimeout;
    }

    public int getStartDeliveryTimeout() {
        return startDeliveryTimeout;
    }

    public void setMaxRedeliveries(int maxRedeliveries) {
        this.maxRedeliveries = maxRedeliveries;
    }

    public int getMaxRedeliveries() {
        return maxRedeliveries;
    }

    public void setRedeliveryInterval(int redeliveryInterval) {
        this.redeliveryInterval = redeliveryInterval;
    }

    public int getRedeliveryInterval() {
        return redeliveryInterval;
    }
    
    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
