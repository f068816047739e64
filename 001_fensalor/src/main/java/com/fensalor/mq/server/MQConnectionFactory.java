/*
 * Bean-style property contract for a connection factory: identity through name, client ID and JNDI
 * name; credentials with anonymous and secure flags; default delivery mode, priority and time to
 * live for messages; and transport settings such as server channel, maximum message size, socket
 * linger and checksum algorithm.
 */
package com.fensalor.mq.server;

public interface MQConnectionFactory {
	public boolean getAnonymous();

	public void setAnonymous(boolean anonymous);

	public String getClientID();

	public void setClientID(String clientID);

	public String getName();

	public void setName(String name);

	public void setJndiName(String jndiName);

	public String getJndiName();

	public boolean getSecure();

	public void setSecure(boolean secure);

	public String getUserName();

	public void setUserName(String userName);

	public String getPassword();

	public void setPassword(String password);

	public int getDefaultDeliveryMode();

	public void setDefaultDeliveryMode(int i);

	public int getDefaultPriority();

	public void setDefaultPriority(int i);

	public long getDefaultTimeToLive();

	public void setDefaultTimeToLive(long ttl);

	public String getServerChannel();

	public void setServerChannel(String channel);

	public int getMaxMessageSize();

	public void setMaxMessageSize(int max);

	public int getSoLinger();

	public void setSoLinger(int soLinger);

	public String getCheckSumAlg();

	public void setCheckSumAlg(String alg);
}
