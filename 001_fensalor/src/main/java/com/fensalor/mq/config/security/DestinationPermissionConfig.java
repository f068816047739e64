/*
 * Carries the same permission model as DestinationPermission: a like pattern over destination
 * names, a role set, a per-method allow or deny map, and the mutually exclusive allow-all and
 * deny-all flags. Its collections are created through Utils, and it does not itself implement
 * Serializable. Callers match names with isMatch, check roles through a RoleMapper and then query
 * the method checks.
 */
package com.fensalor.mq.config.security;

import com.fensalor.security.RoleMapper;
import com.fensalor.util.LikeMatcher;
import com.fensalor.util.Utils;

import java.security.Principal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class DestinationPermissionConfig {
    private String description;
    private String pattern;
    private Set<String> roles;
    private Map<String, Boolean> methods = Utils.newMap();
    private boolean allowAll;
    private boolean denyAll;

    public DestinationPermissionConfig() {
        // The roles set is built by Utils.newSortedSet, so getRoles returns names in that set's
        // order.
        roles = Utils.newSortedSet();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isMatch(String name) {
        // Uses '*' and '?' as wildcard characters and backslash as the escape; the pattern must be
        // set before the call.
        LikeMatcher lm = new LikeMatcher('*', '?', -1);
        return lm.match(pattern, name, '\\');
    }

    public boolean isMethodAllowed(String methodName) {
        // allow-all bypasses the map entirely.
        if (allowAll) {
            return true;
        }
        Boolean b = methods.get(methodName);
        // With {send=true}, "send" gives true and "receive" gives false.
        return b != null && b.booleanValue();
    }

    public boolean isMethodDenied(String methodName) {
        if (denyAll) {
            return true;
        }
        // Empty map, with neither flag set: every method is denied.
        if (!allowAll && methods.isEmpty()) { // 没有约束方法则全部拒绝
            return true;
        }
        // Only an explicit false entry denies; a name missing from a non-empty map is neither
        // denied nor allowed.
        Boolean b = methods.get(methodName);
        return b != null && !b.booleanValue();
    }

    public String[] getMethodNames() {
        // The array is sized from the map, so it holds exactly one slot per entry.
        String[] a = new String[methods.size()];
        methods.keySet().toArray(a);
        return a;
    }

    public void setAllowAll() {
        // Setting a flag clears the map, so the flag is the only rule that remains.
        allowAll = true;
        denyAll = false;
        methods.clear();
    }

    public boolean isAllowAll() {
        return allowAll;
    }

    public void setDenyAll() {
        denyAll = true;
        allowAll = false;
        methods.clear();
    }

    public boolean isDenyAll() {
        return denyAll;
    }

    public void addMethod(String methodName, boolean allowed) {
        // Any added entry resets both flags; putting the same name again replaces its value.
        methods.put(methodName, allowed);
        allowAll = false;
        denyAll = false;
    }

    public void removeMethod(String methodName) {
        // The flags are left as they are; removing the last entry with no flag set means every
        // method is denied.
        methods.remove(methodName);
    }

    public void clearMethods() {
        // Restores the state a new instance starts in, where every method is denied.
        methods.clear();
        allowAll = false;
        denyAll = false;
    }

    public String[] getRoles() {
        return roles.toArray(new String[roles.size()]);
    }

    public void addRole(String role) {
        roles.add(role);
    }

    public void addRoles(Collection<String> roleNames) {
        roles.addAll(roleNames);
    }

    public void removeRole(String role) {
        roles.remove(role);
    }

    public boolean containsRole(String role) {
        return roles.contains(role);
    }

    public boolean isUserInRole(RoleMapper mapper, Principal user) {
        // True as soon as the mapper places the user in any one of the roles; an empty role set
        // gives false.
        for (String role : roles) {
            if (mapper.isUserInRole(user, role))
                return true;
        }
        return false;
    }
}
