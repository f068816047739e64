package com.fensalor.mq.security;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.config.security.DestinationPermission;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;
import com.fensalor.security.RoleMapper;

import java.io.IOException;
import java.security.Principal;

import javax.management.ObjectName;

/**
 * Provides access methods for security manager.
 *
 */

public interface SecurityManagerMBean extends MQManagerMBean {

    /**
     * Object name of the security manager.
     */

    public static final ObjectName OBJECT_NAME
	= MBeanUtils.createObjectName(MQType.Manager, "SecurityManager");

    /**
     * Returns the security configuration file name.
     *
     * @return The security configuration file name.
     */

    public String getSecurityFile();

    /**
     * Sets the security configuration file name.
     *
     * @param securityFile The security configuration file name.
     */

    public void setSecurityFile(String securityFile);

    /**
     * Adds a queue permission.
     *
     * @param perm The queue permission.
     */

    public void addQueuePermission(DestinationPermission perm);

    /**
     * Adds a topic permission.
     *
     * @param perm The topic permission.
     */

    public void addTopicPermission(DestinationPermission perm);

    /**
     * Returns all queue permissions.
     *
     * @return The queue permissions.
     */

    public DestinationPermission[] getQueuePermissions();

    /**
     * Returns all topic permissions.
     *
     * @return The topic permissions.
     */

    public DestinationPermission[] getTopicPermissions();
	
    /**
     * Returns all security roles.
     *
     * @return The security roles.
     */
	
	public String[] getSecurityRoles();
	
	/**
	 * Returns the RoleMapper for security.
	 * 
	 * @return role mapper
	 */
	
	public RoleMapper getRoleMapper();

    /**
     * Checks permission with specified destination name, action, subject and
     * destination type.
     *
     * @param destName The destination name.
     * @param action The action.
     * @param subject The subject's principal.
     * @param destType The destination type.
     * @exception Exception Throws if permission denied.
     */

    public void checkPermission(String destName, String action, Principal subject,
	    DestType destType) throws Exception;

    /**
     * Persist MQ security configuration data.
     *
     */

    public boolean saveMQSecurityConfig() throws IOException;
}
