/*
 * Binds one role-to-principal pair for JAXB. Under XmlAccessType.NONE only the annotated fields
 * map, to the required role-name and principal elements.
 */
package com.fensalor.mq.config.security;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class SecurityRolePrincipalConfig {
    @XmlElement(name="role-name", required=true)
    private String roleName;

    @XmlElement(name="principal", required=true)
    private String principal;

    public SecurityRolePrincipalConfig(String role, String user) {
        this.roleName = role;
        this.principal = user;
    }

    /**
     * Needed by JAXB, which creates the instance first and then sets roleName and principal from
     * the XML.
     */
    public SecurityRolePrincipalConfig() {
    }

    public String getRoleName() {
    	return roleName;
    }
    
    public String getPrincipal() {
    	return principal;
    }

}
