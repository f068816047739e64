// Stand-in for the host application server's group principal (what java.security.acl.Group was):
// a named group of the realm; its members are listed in the realm file (see SecurityController).
package com.fensalor.security;

import java.security.Principal;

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
