/*
 * Loads and saves the message-queue security configuration XML. parse opens a file through a
 * resolver that knows the local DTDs. readXml then collects role names into roles and their
 * principal and group mappings into roleMapper, and turns each destination-method entry into a
 * DestinationPermission, filed under queuePermissions or topicPermissions by its name tag.
 * writeXml emits the same three collections in a fixed order: roles first, then queue permissions,
 * then topic permissions. Permissions can also be added directly, and the getters return arrays
 * copied out of the lists.
 */
package com.fensalor.mq.config.security;

import com.fensalor.mq.config.Validater;
import com.fensalor.security.RoleMapper;
import com.fensalor.util.Utils;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import com.fensalor.security.Group;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SecurityConfigContainer {
    /**
     * Queue and topic rules are kept in separate lists; each entry carries its own pattern, roles
     * and method rules.
     */
    private final List<DestinationPermission> queuePermissions;
    private final List<DestinationPermission> topicPermissions;
    private final List<String> roles;
    /**
     * Shared by reading and writing: readSecurityRole fills it and writeSecurityRole reads the
     * mapped principals back from it.
     */
    private final RoleMapper roleMapper;

    static final String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor JMS Configuration 1.2//EN";
    static final String CONFIG_SYSTEM_ID = "http://www.fensalor.com/dtds/jms-config_1_2.dtd";
    /**
     * Turns the package of Validater into a resource path, e.g. com.fensalor.mq.config becomes
     * com/fensalor/mq/config.
     */
    static final String PACKAGE = Validater.class.getPackage().getName().replaceAll("\\.", "/");
    /**
     * With that path this names com/fensalor/mq/config/jms-config_1_2.dtd, a class-path resource.
     */
    static final String CONFIG_LOCAL_ID = PACKAGE + "/jms-config_1_2.dtd";
    static final String CONFIG_1_0_PUBLIC_ID = "-//Fensalor//DTD Fensalor JMS Configuration 1.0//EN";
    static final String CONFIG_1_0_SYSTEM_ID = "http://www.fensalor.com/dtds/jms-config_1_0.dtd";
    static final String CONFIG_1_0_LOCAL_ID = PACKAGE + "/jms-config_1_0.dtd";

    public SecurityConfigContainer() {
        queuePermissions = Utils.newList();
        topicPermissions = Utils.newList();
        roles = Utils.newList();
        roleMapper = new RoleMapper();
    }

    public static SecurityConfigContainer parse(File xmlFile) throws Exception {
        SecurityConfigContainer container = new SecurityConfigContainer();

        Resolver resolver = new Resolver();
        // Both DTD public identifiers are registered against their local resource names and this
        // class's loader, so older and current documents can be read.
        resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, container.getClass().getClassLoader());
        resolver.registerCatalogEntry(CONFIG_1_0_PUBLIC_ID, CONFIG_1_0_LOCAL_ID, container.getClass().getClassLoader());

        XmlReader xr = XmlReader.open(xmlFile, resolver);
        // The reader is closed in finally, so it is released even when parsing throws.
        try {
            container.readXml(xr);
        }
        finally {
            xr.close();
        }
        return container;
    }

    private void readXml(XmlReader xr) throws Exception {
        // The document must start with mq-security-config.
        xr.takeStart(Tags.MQ_SECURITY_CONFIG);

        // Security roles and destination permissions may appear in any order and any number.
        while (xr.atStart()) {
            if (xr.atStart(Tags.SECURITY_ROLE)) {
                readSecurityRole(xr);
            }
            else if (xr.atStart(Tags.DESTINATION_PERMISSION)) {
                readDestinationPermission(xr);
            }
            else {
                // Any other start tag stops the loop; takeEnd below then expects the closing root
                // tag.
                break;
            }
        }

        xr.takeEnd(Tags.MQ_SECURITY_CONFIG);
    }

    private void readSecurityRole(XmlReader xr) throws IOException, ScanException {
        xr.takeStart(Tags.SECURITY_ROLE);

        // The value read for an optional description is discarded here.
        xr.peekLeaf(Tags.DESCRIPTION);
        String roleName = xr.takeLeaf(Tags.ROLE_NAME);

        // 这里假设 roleName 没有重复, 因此 roles 列表内无重复项
        roles.add(roleName);

        // Principal and group children may be mixed in any order; each one adds a mapping for
        // roleName.
        while (true) {
            if (xr.atStart(Tags.PRINCIPAL)) {
                String user = xr.takeLeaf(Tags.PRINCIPAL);
                roleMapper.addUserMapping(roleName, user);
            }
            else if (xr.atStart(Tags.GROUP)) {
                String group = xr.takeLeaf(Tags.GROUP);
                roleMapper.addGroupMapping(roleName, group);
            }
            else {
                break;
            }
        }

        xr.takeEnd(Tags.SECURITY_ROLE);
    }

    private void readDestinationPermission(XmlReader xr) throws IOException, ScanException {
        // Role names listed before the methods are shared by every entry built from this element.
        Set roles = Utils.newSet();

        xr.takeStart(Tags.DESTINATION_PERMISSION);
        // The description read here is copied onto every permission that this element produces.
        String desc = xr.peekLeaf(Tags.DESCRIPTION);
        while (xr.atStart(Tags.ROLE_NAME)) {
            roles.add(xr.takeLeaf(Tags.ROLE_NAME));
        }

        while (xr.atStart(Tags.DESTINATION_METHOD)) {
            // Each destination-method becomes its own DestinationPermission, so one element with
            // three methods yields three entries.
            DestinationPermission co = new DestinationPermission();
            co.setDescription(desc);
            co.addRoles(roles);

            xr.takeStart(Tags.DESTINATION_METHOD);
            String method;
            xr.peekLeaf(Tags.DESCRIPTION);

            Collection list;
            // The name tag picks the target list: the queue tags go to queuePermissions and the
            // topic tags to topicPermissions. The exact-name tags are stored as the pattern as
            // well.
            if (xr.atStart(Tags.QUEUE_NAME_PATTERN)) {
                list = queuePermissions;
                co.setPattern(xr.takeLeaf(Tags.QUEUE_NAME_PATTERN));
            }
            else if (xr.atStart(Tags.QUEUE_NAME)) {
                list = queuePermissions;
                co.setPattern(xr.takeLeaf(Tags.QUEUE_NAME));
            }
            else if (xr.atStart(Tags.TOPIC_NAME_PATTERN)) {
                list = topicPermissions;
                co.setPattern(xr.takeLeaf(Tags.TOPIC_NAME_PATTERN));
            }
            else if (xr.atStart(Tags.TOPIC_NAME)) {
                list = topicPermissions;
                co.setPattern(xr.takeLeaf(Tags.TOPIC_NAME));
            }
            else {
                // A destination-method without one of the four name tags fails the whole parse.
                throw new ScanException("queue-name-pattern or topic-name-pattern tag expected", xr.getLocator());
            }

            // f is true only before the first permission child, which lets allow-all or deny-all
            // be accepted there.
            boolean f = true;
            for (;;) {
                if (xr.atStart(Tags.ALLOW_ALL)) {
                    // allow-all is accepted as the first child, or again after an earlier
                    // allow-all. After an allow or deny entry it throws, because setAllowAll would
                    // otherwise erase those entries.
                    if (f || co.isAllowAll()) { // 是否合法
                        xr.takeEmpty(Tags.ALLOW_ALL);
                        co.setAllowAll();
                    }
                    else {
                        throw new ScanException("Cannot specify other permissions if allow-all is specified", xr.getLocator());
                    }
                }
                else if (xr.atStart(Tags.DENY_ALL)) {
                    if (f || co.isDenyAll()) { // 是否合法
                        xr.takeEmpty(Tags.DENY_ALL);
                        co.setDenyAll();
                    }
                    else {
                        throw new ScanException("Cannot specify other permissions if deny-all is specified", xr.getLocator());
                    }
                }
                else if (xr.atStart(Tags.ALLOW)) {
                    // allow, deny and method-name are refused once either flag is set. method-name
                    // counts as an allow, so method-name send is the same as allow send.
                    if (!co.isAllowAll() && !co.isDenyAll()) {
                        method = xr.takeLeaf(Tags.ALLOW);
                        co.addMethod(method, true);
                    }
                    else {
                        throw new ScanException("Cannot specify other permissions if allow-all or deny-all is specified", xr.getLocator());
                    }
                }
                else if (xr.atStart(Tags.DENY)) {
                    if (!co.isAllowAll() && !co.isDenyAll()) {
                        method = xr.takeLeaf(Tags.DENY);
                        co.addMethod(method, false);
                    }
                    else {
                        throw new ScanException("Cannot specify other permissions if allow-all or deny-all is specified", xr.getLocator());
                    }
                }
                else if (xr.atStart(Tags.METHOD_NAME)) {
                    if (!co.isAllowAll() && !co.isDenyAll()) {
                        method = xr.takeLeaf(Tags.METHOD_NAME);
                        co.addMethod(method, true);
                    }
                    else {
                        throw new ScanException("Cannot specify other permissions if allow-all or deny-all is specified", xr.getLocator());
                    }
                }
                else {
                    break;
                }
                // Cleared after any accepted child, so a later allow-all or deny-all is checked
                // against the flags.
                f = false;
            }

            // The entry is added before its end tag is taken, so a missing end tag throws after
            // the list has already grown.
            list.add(co);
            xr.takeEnd(Tags.DESTINATION_METHOD);
        }
        xr.takeEnd(Tags.DESTINATION_PERMISSION);
    }

    /**
     * Writes one permission as its own destination-permission with a single destination-method. An
     * element read with several methods therefore comes back as several elements.
     */
    private void writeDestinationPermission(XmlWriter xw, DestinationPermission co, boolean isQueue) throws IOException {
        xw.writeStartTag(Tags.DESTINATION_PERMISSION);
        if (co.getDescription() != null)
            xw.writeTaggedText(Tags.DESCRIPTION, co.getDescription());
        String[] roles = co.getRoles();
        for (String role : roles)
            xw.writeTaggedText(Tags.ROLE_NAME, role);
        // Only the pattern tags are written, even for entries read from queue-name or topic-name.
        xw.writeStartTag(Tags.DESTINATION_METHOD);
        if (isQueue)
            xw.writeTaggedText(Tags.QUEUE_NAME_PATTERN, co.getPattern());
        else
            xw.writeTaggedText(Tags.TOPIC_NAME_PATTERN, co.getPattern());
        // The flags are checked first; their setters leave the map empty, so no method tags could
        // follow anyway.
        if (co.isAllowAll()) {
            xw.writeEmptyTag(Tags.ALLOW_ALL);
        }
        else if (co.isDenyAll()) {
            xw.writeEmptyTag(Tags.DENY_ALL);
        }
        else {
            String[] methods = co.getMethodNames();
            for (String method : methods) {
                // Each name is written as allow or deny by its stored value. A permission with no
                // flag and no entries writes no method tags, which reads back as deny everything.
                if (co.isMethodAllowed(method))
                    xw.writeTaggedText(Tags.ALLOW, method);
                else if (co.isMethodDenied(method))
                    xw.writeTaggedText(Tags.DENY, method);
            }
        }
        xw.writeEndTag(Tags.DESTINATION_METHOD);
        xw.writeEndTag(Tags.DESTINATION_PERMISSION);
    }

    private void writeSecurityRole(XmlWriter xw, String roleName) throws IOException {
        xw.writeStartTag(Tags.SECURITY_ROLE);
        xw.writeTaggedText(Tags.ROLE_NAME, roleName);

        // The mapped principals come back as a raw Set, which the double cast turns into
        // Set<Principal>.
        Set<Principal> set = (Set<Principal>) (Set) roleMapper.getMappedPrincipals(roleName);
        for (Principal p : set) {
            // Group instances are written as group tags and all other principals as principal
            // tags, the reverse of the two mappings readSecurityRole makes.
            if (p instanceof Group) {
                xw.writeTaggedText(Tags.GROUP, p.getName());
            }
            else {
                xw.writeTaggedText(Tags.PRINCIPAL, p.getName());
            }
        }
        xw.writeEndTag(Tags.SECURITY_ROLE);
    }

    public void writeXml(XmlWriter xw) throws IOException {
        // The document type names the current public identifier, so saved files always use the
        // newer DTD.
        xw.writeDocType(Tags.MQ_SECURITY_CONFIG, CONFIG_PUBLIC_ID, CONFIG_SYSTEM_ID);
        xw.writeln();

        // Roles are written before permissions; readXml accepts either order, so reading and then
        // writing a file can reorder its elements.
        xw.writeStartTag(Tags.MQ_SECURITY_CONFIG);

        // 写 security-role
        for (String roleName : roles) {
            writeSecurityRole(xw, roleName);
        }

        // 写 queuePermissions
        for (DestinationPermission co : queuePermissions) {
            writeDestinationPermission(xw, co, true);
        }

        // 写 topicPermissions
        for (DestinationPermission co : topicPermissions) {
            writeDestinationPermission(xw, co, false);
        }

        xw.writeEndTag(Tags.MQ_SECURITY_CONFIG);
    }

    /**
     * Appended at the end of the list, so it is written after the rules that are already there.
     */
    public void addQueuePermission(DestinationPermission co) {
        queuePermissions.add(co);
    }

    public void addTopicPermission(DestinationPermission co) {
        topicPermissions.add(co);
    }

    /**
     * Returns a new array each time, so resizing it leaves the list unchanged.
     */
    public DestinationPermission[] getQueuePermissions() {
        DestinationPermission[] a = new DestinationPermission[queuePermissions.size()];
        queuePermissions.toArray(a);
        return a;
    }

    public DestinationPermission[] getTopicPermissions() {
        DestinationPermission[] a = new DestinationPermission[topicPermissions.size()];
        topicPermissions.toArray(a);
        return a;
    }

    /**
     * Names appear in reading order; readSecurityRole adds each role-name as found.
     */
    public String[] getSecurityRoles() {
        String[] a = new String[roles.size()];
        roles.toArray(a);
        return a;
    }

    /**
     * Returns the live mapper, so changes made through it show up in later writeXml output.
     */
    public RoleMapper getRoleMapper() {
        return roleMapper;
    }
}
