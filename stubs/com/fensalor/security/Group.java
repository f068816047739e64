// Stand-in for java.security.acl.Group, which JDK 17 no longer has (it is not a host class; the
// import in SecurityConfigContainer points here): a named group of the realm, whose members are
// listed in the realm file (see SecurityController).
package com.fensalor.security;

import java.security.Principal;

/**
 * Unlike java.security.acl.Group, lacks addMember, removeMember and members.
 */
public final class Group implements Principal {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isMember(Principal user) {
        return Security.getSecurityController().isMember(name, user.getName());
    }

    public boolean equals(Object o) {
        return o instanceof Group && ((Group) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "Group[" + name + "]";
    }
}
