/*
 * Holds the values that decide which physical connection and session a request needs: type,
 * transacted flag, acknowledge mode, credentials and client id. equals and hashCode cover all six,
 * so pooled connections match only on identical values. The credential setters change equality and
 * hash of an existing instance.
 */
package com.fensalor.jms.adapter;

import com.fensalor.connector.cxmgr.TransactionSupportRequestInfo;

public class JmsRequestInfo
implements TransactionSupportRequestInfo {

    public static final int UNIFIED = 0;
    public static final int QUEUE = 1;
    public static final int TOPIC = 2;

    private int type;
    private boolean transacted;
    private int ackMode;
    private String username;
    private String password;
    private String clientId;

    /**
     * Non-transacted with ackMode 0 and no client id, so isXASupported returns true for these.
     */
    public JmsRequestInfo (int type, String username, String password) {
        this.type = type;
        this.transacted = false;
        this.ackMode = 0;
        this.username = username;
        this.password = password;
        this.clientId = null;
    }

    public JmsRequestInfo (int type, boolean transacted, int ackMode, String username, String password, String clientId) {
        this.type = type;
        this.transacted = transacted;
        this.ackMode = ackMode;
        this.username = username;
        this.password = password;
        this.clientId = clientId;
    }

    public int getConnectionType() {
        return type;
    }

    public boolean getTransacted() {
        return transacted;
    }

    public int getAcknowledgeMode() {
        return ackMode;
    }

    /**
     * Worked cases: transacted false with ackMode 0 gives true, transacted false with ackMode 1
     * gives false, and transacted true gives true for any mode.
     */
    public boolean isXASupported() {
        return transacted || ackMode == 0;
    }

    public String getTransactionSupportLevel() {
        return isXASupported() ? "XATransaction"
            : "NoTransaction";
    }

    public String getUserName() {
        return username;
    }

    public void setUserName (String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean equals (Object o) {
        if (o == this)
            return true;
        if (!(o instanceof JmsRequestInfo))
            return false;
        JmsRequestInfo ri = (JmsRequestInfo) o;
        return type == ri.type
            && transacted== ri.transacted
            && ackMode == ri.ackMode
            && isEqual(username, ri.username)
            && isEqual(password, ri.password) 
            && isEqual(clientId, ri.clientId);
    }

    /**
     * Null-safe comparison: two nulls are equal, and null against non-null is not.
     */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A sum of the per-field hashes, so equal objects always produce equal sums. Overflow simply
     * wraps around.
     */
    public int hashCode() {
        int hashCode = 0;
        hashCode += type;
        hashCode += transacted ? 1 : 0;
        hashCode += ackMode;
        if (username != null)
            hashCode += username.hashCode();
        if (password != null)
            hashCode += password.hashCode();
        if (clientId != null)
            hashCode += clientId.hashCode();
        return hashCode;
    }

}
