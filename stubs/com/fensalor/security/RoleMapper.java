// Stand-in for the host application server's class com.fensalor.security.RoleMapper:
// maps role names to user and group principals; a user is in a role when the role names the user
// or a realm group the user belongs to.
package com.fensalor.security;

import com.sun.security.auth.UserPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class RoleMapper {
    private final Map<String, Set<Principal>> roles = new ConcurrentHashMap<>();

    public void addUserMapping(String role, String user) {
        roles.computeIfAbsent(role, r -> new CopyOnWriteArraySet<>()).add(new UserPrincipal(user));
    }

    public void addGroupMapping(String role, String group) {
        roles.computeIfAbsent(role, r -> new CopyOnWriteArraySet<>()).add(new Group(group));
    }

    public Set<Principal> getMappedPrincipals(String role) {
        Set<Principal> set = roles.get(role);
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    public boolean isUserInRole(Principal user, String role) {
        if (user == null)
            return false;
        for (Principal p : getMappedPrincipals(role)) {
            if (p instanceof Group ? ((Group) p).isMember(user) : p.getName().equals(user.getName()))
                return true;
        }
        return false;
    }
}
