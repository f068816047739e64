/*
 * Holds the switches that decide which client lifecycle moments produce events: opening and
 * closing a connection, and creating and closing a session. The fields are bound from XML
 * attributes. The two connection switches start as true and the two session switches start as
 * false. mergeToMe lets a freshly parsed instance overwrite this one, but only when both are
 * client policies with the same name.
 */
package com.fensalor.mq.config.event;

import com.fensalor.mq.config.base.BaseConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 *
 * 客户端事件策略
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class ClientEventPolicyConfig extends EventPolicyConfig {

    private static final long serialVersionUID = -728525733027554507L;

    /**
     * Returned by getType and is the only thing that tells this policy apart from the queue
     * policy, whose getType gives "Queue".
     */
    public static final String POLICY_TYPE = "Client";

    /**
     * 默认是否生成创建连接事件
     */
    public final static boolean DEF_CONNECT = true;

    /**
     * 默认是否生成关闭链接事件
     */
    public final static boolean DEF_DISCONNECT = true;

    /**
     * 默认是否生成创建会话事件
     */
    public final static boolean DEF_CREATESESSION = false;

    /**
     * 默认是否生成关闭会话事件
     */
    public final static boolean DEF_CLOSESESSION = false;

    /**
     * 对客户端创建连接是否生成事件,默认是
     */
    @XmlAttribute(name = "connect")
    private boolean connect = DEF_CONNECT;

    /**
     * 对客户端关闭链接是否生成事件,默认是
     */
    @XmlAttribute(name = "disconnect")
    private boolean disconnect = DEF_DISCONNECT;

    /**
     * 对客户端创建会话是否生成事件,默认否
     */
    @XmlAttribute(name = "create-session")
    private boolean createSession = DEF_CREATESESSION;

    /**
     * 对客户端关闭会话是否生成事件,默认否
     */
    @XmlAttribute(name = "close-session")
    private boolean closeSession = DEF_CLOSESESSION;

    /**
     * The result is the plain string constant, so callers compare it with equals against
     * POLICY_TYPE rather than with an enum.
     */
    public Object getType() {
        return POLICY_TYPE;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public void setDisconnect(boolean disconnect) {
        this.disconnect = disconnect;
    }

    public boolean isCreateSession() {
        return createSession;
    }

    public void setCreateSession(boolean createSession) {
        this.createSession = createSession;
    }

    public boolean isCloseSession() {
        return closeSession;
    }

    public void setCloseSession(boolean closeSession) {
        this.closeSession = closeSession;
    }

    /**
     * Rejects anything that is not a ClientEventPolicyConfig or whose name differs, and the
     * message reports both types and both names. Because equals is called on this object's name,
     * the name must already be set or a NullPointerException is thrown before the check can report
     * anything.
     */
    public void mergeToMe(BaseConfig config) throws IllegalArgumentException {
        if (!(config instanceof ClientEventPolicyConfig)
                || !name.equals(config.getName())) {
            throw new IllegalArgumentException("Illegal type or name,"
                    + "expected type is " + getClass().getSimpleName()
                    + " and actual is " + config.getClass().getSimpleName()
                    + ",expected name is " + name + " and actual is "
                    + config.getName() + ".");
        }
        // The parent repeats its own type and name check and copies eventDestination first, so
        // after the call every field except name comes from the argument.
        super.mergeToMe(config);
        ClientEventPolicyConfig clientCfg = (ClientEventPolicyConfig) config;
        this.closeSession = clientCfg.closeSession;
        this.connect = clientCfg.connect;
        this.createSession = clientCfg.createSession;
        this.disconnect = clientCfg.disconnect;
    }
}
