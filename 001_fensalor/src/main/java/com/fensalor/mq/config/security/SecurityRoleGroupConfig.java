/*
 * Binds one role-to-group pair for JAXB. XmlAccessType.NONE means only the two annotated fields
 * map, as the required role-name and group elements.
 */
package com.fensalor.mq.config.security;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class SecurityRoleGroupConfig {
    @XmlElement(name="role-name", required=true)
    private String roleName;

    @XmlElement(name="group", required=true)
    private String group;

    public SecurityRoleGroupConfig(String role, String group) {
        this.roleName = role;
        this.group = group;
    }

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields.
     */
    public SecurityRoleGroupConfig() {
    }

    public String getRoleName() {
    	return roleName;
    }
    
    public String getGroup() {
    	return group;
    }

}
