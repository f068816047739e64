/*
 * Snapshots a WireMessage into two string-keyed maps: system properties copied from the message's
 * own getters, and customized properties that a subclass pulls out of the wrapped payload through
 * extractConcretMessage. Both maps are filled once, in the constructor, so the subclass hook runs
 * during superclass construction, before the subclass's own field initializers and constructor
 * body. The typed getters read only the customized map and coerce Number or String values,
 * returning a default when the name is absent.
 */
package com.fensalor.mq.filter;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *<p>A descriptor of a message, contain all system and customized properties.</p> 
 *
 */
public abstract class MessageDescriptor<T> implements Serializable {
	private static final long serialVersionUID = -6263113494026362708L;
	
	private Map<String, Serializable> customizedProperties;
	
	private Map<String, Serializable> systemProperties;
	
	public MessageDescriptor(WireMessage msg) throws MessageQueueException {
		customizedProperties = new HashMap<String, Serializable>();
		systemProperties = new HashMap<String, Serializable>();
		// Calls the abstract hook from the constructor, so a subclass implementation must not
		// depend on its own instance fields being set yet.
		extract(msg);
	}
	
	private  final void extract(WireMessage msg) throws MessageQueueException {
		systemProperties.put("connectionId", msg.getConnectionId());
		systemProperties.put("debugRouting", msg.getDebugRouting());
		systemProperties.put("deliveryCount", msg.getDeliveryCount());
		systemProperties.put("destQueue", msg.getDestination());
		systemProperties.put("destRouter", msg.getDestRouter());
		systemProperties.put("expiration", msg.getExpiration());
		systemProperties.put("messageDataSize", msg.getMessageDataSize());
		systemProperties.put("messageType", msg.getMessageType());
		systemProperties.put("priority", msg.getPriority());
		systemProperties.put("routingTrack", msg.getRoutingTrack());
		systemProperties.put("timestamp", msg.getTimestamp());
		// Concatenation stores the uid as its String form, so getSystemProperty("uid") returns
		// text rather than the uid object.
		systemProperties.put("uid", "" + msg.getUid());
		// The cast to T is unchecked under erasure, so a wrapped message of the wrong type fails
		// only where the subclass method receives it as T.
		customizedProperties.putAll(extractConcretMessage(((T)msg.getWrappedMessage())));
	}
	
	/**
	 * Return all customized properties of the wrapped message.
	 */
	public abstract Map<String, Serializable>  extractConcretMessage(T concretMessage);
	
	/**
	 * Returns the map's live key view, so removing a name from this set also removes that
	 * property.
	 */
	public Set<String> customizedPropertyNames() {
		return customizedProperties.keySet();
	}
	
	public Set<String> systemPropertyNames() {
		return systemProperties.keySet();
	}
	
	public final String getSystemPropertyAsString(String propName) {
		Object value = systemProperties.get(propName);
		if(value != null) {
			return value.toString(); 
		}
		return null;
	}
	
	public final Object getSystemProperty(String propName) {
		return systemProperties.get(propName);
	}

	/**
	 * An absent name gives 0, indistinguishable from a stored 0. A String is parsed: "42" gives
	 * 42, while "4.2" throws NumberFormatException. A Long of 5000000000 is narrowed by intValue
	 * and loses its high bits.
	 */
	public final int getIntProperty(String name) {
		Object obj = this.customizedProperties.get(name);
		if (obj == null)
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		if (obj instanceof String)
			return Integer.parseInt((String) obj);
		throw new IllegalArgumentException("the value of property " + name
				+ " is not int type.");
	}
	public final long getLongProperty(String name) {
		Object obj = this.customizedProperties.get(name);
		if (obj == null)
			return 0L;
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		if (obj instanceof String)
			return Long.parseLong((String) obj);
		throw new IllegalArgumentException("the value of property " + name
				+ " is not long type.");
	}

	/**
	 * A String such as "1e3" parses to 1000.0.
	 */
	public final double getDoubleProperty(String name) {
		Object obj = this.customizedProperties.get(name);
		if (obj == null)
			return 0.0;
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		if (obj instanceof String)
			return Double.parseDouble((String) obj);
		throw new IllegalArgumentException("the value of property " + name
				+ " is not double type.");
	}
    /**
     * Return the value of string property.
     * @return null if not found.
     */
    public final String getProperty(String name) {
    	// Non-String values go through toString, so an Integer 7 comes back as "7".
    	Object obj = this.customizedProperties.get(name);
        if(obj == null) {
        	return null;
        }
        if(obj instanceof String) {
        	return (String) obj;
        } 
    	return obj.toString();
    }
	/**
	 * Absent gives an empty array rather than null. A String[] is returned as the stored array
	 * itself. Other arrays are converted element by element, so an int[]{1, 2} becomes {"1", "2"},
	 * and a null element throws NullPointerException. A scalar is wrapped as a one-element array.
	 */
	public final String[] getStringArrayProperty(String name) {
		Object obj = this.customizedProperties.get(name);
		if (obj == null) {
			return new String[0] ;
		}
		if (obj instanceof String[]) {
			return (String[]) obj;
		}
		if(obj.getClass().isArray()) {
			String strArr[] = new String[Array.getLength(obj)];
			for(int i = 0; i < strArr.length; i ++){
				strArr[i] = Array.get(obj, i).toString();
			}
			return strArr;
		}
		return new String[]{obj.toString()};
	}
    /**
     * Gets the value of the byte property.
     */
	public final byte getByteProperty(String name) {
		// Unlike the other getters, an absent name gives Byte.MIN_VALUE (-128), not 0. Numbers are
		// narrowed, so 300 becomes 44. A Character yields its Unicode directionality code from
		// Character.getDirectionality, not its char value.
		Object obj = this.customizedProperties.get(name);
		if (obj == null)
			return Byte.MIN_VALUE;
		if (obj instanceof Byte)
			return (Byte) obj;
		if (obj instanceof Number)
			return ((Number) obj).byteValue();
		
		if (obj instanceof Character) {
			return Character.getDirectionality((Character)obj);
		}
		throw new IllegalArgumentException("the value of property " + name
				+ " is not byte type.");
	}
    /**
     * Gets an object property value.
     */
    public final Object getObjectProperty(String name) {
    	return customizedProperties.get(name);
     }
}
