/*
 * Process-wide entry point for broker security. INSTANCE holds one user checker and one permission
 * checker. hasPermission first resolves the credentials to a Principal through the user checker.
 * It then passes that principal, with the destination, method and type, to the permission checker.
 */
package com.fensalor.mq.security;

import com.fensalor.mq.config.resource.DestType;
import com.fensalor.mq.security.permission.CachePermissionChecker;
import com.fensalor.mq.security.permission.PermissionChecker;
import com.fensalor.mq.security.user.CacheUserChecker;
import com.fensalor.mq.security.user.UserChecker;

import java.security.Principal;

public final class SecurityChecker {

    private final UserChecker userChecker = new CacheUserChecker();

    private final PermissionChecker permissionChecker = new CachePermissionChecker();

    public static final SecurityChecker INSTANCE = new SecurityChecker();

    /**
     * Private, so INSTANCE is the only object and every caller shares its two checkers.
     */
    private SecurityChecker(){ }

    public Principal isLegal(String username, String password) throws Exception {
        return userChecker.isLegal(username, password);
    }

    public boolean hasPermission(String dest, String username,
                                 String password, String method, DestType destType) throws Exception {
        // Credentials are checked again on every call. If authentication throws, the exception
        // propagates and the permission check is never reached.
        Principal principal = isLegal(username, password);
        return permissionChecker.hasPermission(dest, principal, method, destType);
    }

}
