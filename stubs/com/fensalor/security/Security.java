// Stand-in for the host application server's class com.fensalor.security.Security:
// the server's security controller (its realm is <home>/config/realm.properties, see
// SecurityController) and the principal of anonymous users.
package com.fensalor.security;

import com.fensalor.server.Config;
import com.sun.security.auth.UserPrincipal;

import java.security.Principal;

public final class Security {
    public static final Principal ANONYMOUS = new UserPrincipal("anonymous");
    static final String REALM_FILE = "config/realm.properties";

    private static SecurityController controller;

    private Security() {
    }

    public static synchronized SecurityController getSecurityController() {
        if (controller == null)
            controller = new SecurityController(() -> Config.getFile(REALM_FILE));
        return controller;
    }
}
