/*
 * Loads the MQ security configuration from a file when the service starts, exposes its queue and
 * topic permissions, roles and role mapper through the management bean, and decides whether a
 * principal may perform a method on a destination. startService must run first: it resolves the
 * config file and parses it into the shared container that every later accessor and the save
 * method use. Each parse or added permission bumps a static change counter, which permission
 * caches poll to notice stale results. Saving writes the whole container to a temporary file and
 * then moves it over the loaded file.
 */
package com.fensalor.mq.security;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.config.security.DestinationPermission;
import com.fensalor.mq.config.security.SecurityConfigContainer;
import com.fensalor.mq.manager.MQManager;
import com.fensalor.mq.util.IOUtils;
import com.fensalor.security.RoleMapper;
import com.fensalor.server.Config;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SecurityManager extends MQManager implements SecurityManagerMBean{

    private static final String MQ_SECURITY_CONFIG_FILE = "config/mq_security.xml";

    private static final String TMP_SECURITY_CONFIG_FILE = "config/mq_security.tmp";

    private static final long serialVersionUID = -1141845635213489578L;

    private SecurityConfigContainer securityCfg;

    private String securityFile = MQ_SECURITY_CONFIG_FILE;

    private File securityCfgFile;

    /**
     * Set by each constructor call, so getInstance returns the most recently constructed manager,
     * or null before any has been built.
     */
    private static SecurityManager instance;

    /** Counts the changes of the permissions, so that cached checks can tell they are stale. */
    private static volatile int permissionChanges;

    public SecurityManager(){
        super("SecurityManager");
        instance = this;
    }

    @Override
    protected ObjectName getObjectName(MBeanServer mbeanServer, ObjectName objectName)
        throws Exception {
        // Registers under the fixed OBJECT_NAME constant whatever name the server proposes.
        return OBJECT_NAME;
    }

    public static SecurityManager getInstance(){
        return instance;
    }

    @Override
    protected void startService() throws Exception{
        // Resolved from securityFile at start, so setSecurityFile only takes effect if called
        // before startService; the save method later moves its output onto this same file.
        securityCfgFile = Config.getFile(securityFile);

        if(securityCfgFile.exists() && securityCfgFile.isFile() && securityCfgFile.canRead()){
            if(!securityCfgFile.canWrite()){
                // TODO 配置文件不可写时的处理
            }
        }

        parseMQSecurityConfig(securityCfgFile);
    }

    private void parseMQSecurityConfig(File cfgFile)
        throws Exception{
        // A missing or non-regular file stops startup here, before the container is replaced.
        if(!(cfgFile.exists() && cfgFile.isFile())){
            throw new IllegalArgumentException("Failed to find the mq-security-config file:"
                                               + cfgFile.getAbsolutePath());
        }

        securityCfg = SecurityConfigContainer.parse(cfgFile);
        // Counts the reload as a change so caches built against an earlier configuration are
        // cleared on their next check.
        permissionChanges++;
    }

    public static int getPermissionChanges(){
        return permissionChanges;
    }

    /**
     * @see SecurityManagerMBean#addQueuePermission(*)
     */
    public void addQueuePermission(DestinationPermission perm){
        // TODO 需要验证配置的正确性
        synchronized(securityCfg){
            // The container serves as the lock for these readers and writers, and the counter is
            // bumped inside that lock after the permission is added.
            securityCfg.addQueuePermission(perm);
            permissionChanges++;
        }
    }

    /**
     * @see SecurityManagerMBean#addTopicPermission(*)
     */
    public void addTopicPermission(DestinationPermission perm){
        // TODO 需要验证配置的正确性
        synchronized(securityCfg){
            securityCfg.addTopicPermission(perm);
            permissionChanges++;
        }
    }

    /**
     * @see SecurityManagerMBean#getQueuePermissions()
     */
    public DestinationPermission[] getQueuePermissions(){
        synchronized(securityCfg){
            return securityCfg.getQueuePermissions();
        }
    }

    /**
     * @see SecurityManagerMBean#getTopicPermissions()
     */
    public DestinationPermission[] getTopicPermissions(){
        synchronized(securityCfg){
            return securityCfg.getTopicPermissions();
        }
    }

    /**
     * @see SecurityManagerMBean#getSecurityRoles()
     */
    public String[] getSecurityRoles(){
        synchronized(securityCfg){
            return securityCfg.getSecurityRoles();
        }
    }

    /**
     * @see SecurityManagerMBean#getRoleMapper()
     */
    public RoleMapper getRoleMapper(){
        synchronized(securityCfg){
            return securityCfg.getRoleMapper();
        }
    }

    /**
     * @see SecurityManagerMBean#saveMQSecurityConfig()
     */
    public boolean saveMQSecurityConfig() throws IOException{
        // Writing to a temporary file first means the loaded file is only replaced once the XML
        // has been fully written.
        File newCfgFile = Config.getFile(TMP_SECURITY_CONFIG_FILE);
        XmlWriter writer = null;
        try{
            writer = new XmlWriter(new OutputStreamWriter(
                                       new FileOutputStream(newCfgFile), "UTF-8"));
            writer.writeXmlDeclaration("UTF-8");
            securityCfg.writeXml(writer);
            writer.close();
        }
        catch(IOException t){
            // A failed write leaves a partial temporary file, so it is removed before the error is
            // passed on.
            newCfgFile.delete();
            throw t;
        }finally{
            IOUtils.closeIO(writer);
        }
        boolean ok = true;
        try {
            // Replaces the existing config file; a failed move is reported by a false return and a
            // warning rather than by an exception.
            Files.move(newCfgFile.toPath(), securityCfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            ok = false;
        }
        if(!ok){
            log.warning("can not re-write the mq-security configuration file.");
        }
        return ok;
    }

    public String getSecurityFile(){
        return securityFile;
    }

    public void setSecurityFile(String securityFile){
        this.securityFile = securityFile;
    }

    @Override
    public void checkPermission(String dest, String method, Principal principal,
                                DestType destType) throws Exception {
        DestinationPermission[] permissions = null;
        // Only Queue and Topic select a permission list; any other type fails the check with an
        // exception.
        if(destType.equals(DestType.Queue)){
            permissions = getQueuePermissions();
        }else if(destType.equals(DestType.Topic)){
            permissions = getTopicPermissions();
        }else{
            throw new Exception("invalid destination");
        }
        if(permissions == null || permissions.length == 0) {
            return;//如果用户不配置 就返回 相当于绕过验证
        }
        boolean denied = false;
        RoleMapper roleMapper = getRoleMapper();
        // Permissions are scanned in order, skipping those whose destination or role does not
        // match the principal. The first matching entry that allows the method returns at once, so
        // an allow overrides a deny from any other matching entry: with a deny-send entry followed
        // by an allow-send entry for the same queue and role, denied becomes true and then the
        // second entry returns. If no matching entry allows or denies the method, the call returns
        // normally.
        for(int i = 0, n = permissions.length; i < n; i++){
            DestinationPermission permission = permissions[i];
            if(!permission.isMatch(dest)){
                continue;
            }
            if(!permission.isUserInRole(roleMapper, principal)){
                continue;
            }
            if(permission.isMethodAllowed(method)){
                return;
            }else if(permission.isMethodDenied(method)){
                denied = true;
            }
        }
        // Throws only when some matching entry denied the method and none allowed it.
        if(denied)
        throw new Exception("User '" + principal + "' does not have "
                                     + "permissions to do '" + method + "' "
                                     + "on destination '" + dest + "'");
    }
}
