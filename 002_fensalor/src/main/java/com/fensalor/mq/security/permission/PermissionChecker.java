/*
 * Contract for deciding whether an authenticated principal may perform a method on a destination
 * of a given type.
 */
package com.fensalor.mq.security.permission;

import com.fensalor.mq.config.resource.DestType;

import java.security.Principal;

public interface PermissionChecker {
    boolean hasPermission(String dest, Principal principal, String method, DestType type);
}
