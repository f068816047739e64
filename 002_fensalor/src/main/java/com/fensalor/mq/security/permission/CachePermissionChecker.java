/*
 * Caches the outcome of the security manager's permission check, keyed first by principal and then
 * by destination, method and type, so repeated checks skip the permission scan. Each call first
 * compares the manager's change counter with the value it last saw and empties the whole cache
 * when they differ, then computes and stores any missing result.
 */
package com.fensalor.mq.security.permission;

import com.fensalor.logging.Logger;
import com.fensalor.mq.config.resource.DestType;

import java.security.Principal;
import java.util.concurrent.ConcurrentHashMap;

public final class CachePermissionChecker implements PermissionChecker {
    public static final String ANONYMOUS = "anonymous";
    /**
     * Keyed by principal; ConcurrentHashMap rejects null keys, so callers must pass a non-null
     * principal.
     */
    private final ConcurrentHashMap<Principal, CheckResult> cacheUser = new ConcurrentHashMap<Principal, CheckResult>();
    private static final Logger log = Logger.getLogger(CachePermissionChecker.class.getName());
    /**
     * Starts at -1 so it differs from the manager's counter on first use, for example a counter of
     * 1 after the initial parse, and the first call begins with an empty cache.
     */
    private volatile int permissionChanges = -1;
    public CachePermissionChecker(){

    }

    public boolean hasPermission(String dest, Principal principal,
                                 String method, DestType type) {
        // The cached checks are dropped once the permissions have changed.
        int changes = com.fensalor.mq.security.SecurityManager.getPermissionChanges();
        if (changes != permissionChanges) {
            cacheUser.clear();
            permissionChanges = changes;
        }
        if (!cacheUser.containsKey(principal)) {
            // putIfAbsent keeps any entry another thread added between the check and the put, so
            // threads share one CheckResult per principal.
            cacheUser.putIfAbsent(principal, new CheckResult());
        }
        CheckResult checkResult = cacheUser.get(principal);
        ResourceOperation ro = new ResourceOperation(dest, method, type);
        if (!checkResult.contains(ro)) {
            // A check that throws is stored as false, so a denial is remembered until the next
            // permission change clears the cache.
            checkResult.putIfAbsent(ro, checkPermission(ro, principal));
        }
        return checkResult.getResult(ro);
    }

    private Boolean checkPermission(ResourceOperation ro, Principal p){
        com.fensalor.mq.security.SecurityManager sm = com.fensalor.mq.security.SecurityManager.getInstance();
        try {
            // Needs a constructed manager; the manager throws to deny and returns normally to
            // allow.
            sm.checkPermission(ro.getDest(),ro.getMethod(), p, ro.getDestType());
        } catch (Exception e) {
            log.warning("checking permission:", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private static final class CheckResult {
        final ConcurrentHashMap<ResourceOperation, Boolean> rs = new ConcurrentHashMap<ResourceOperation, Boolean>();
        void putIfAbsent(ResourceOperation ro, Boolean r) {
            rs.putIfAbsent(ro, r);
        }
        Boolean getResult(ResourceOperation ro) {
            return rs.get(ro);
        }
        boolean contains(ResourceOperation ro){
            return rs.containsKey(ro);
        }
    }
}
