package com.fensalor.mq.security.user;

import com.fensalor.security.AuthenticationException;
import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;

import java.security.Principal;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheUserChecker implements UserChecker {
    private final ConcurrentHashMap<String, CheckResult> cached = new ConcurrentHashMap<String, CheckResult>();
    private final SecurityController ssc = Security.getSecurityController();

     public Principal isLegal(String username, String password) throws Exception {
            if(ANONYMOUS.equals(username)){
                return Security.ANONYMOUS;
            }
            if(!cached.containsKey(username)){
                final Principal p = ssc.logonUser(username, password).getUserPrincipal();
                CheckResult cr = new CheckResult(password, p);
                cached.putIfAbsent(username, cr);
            }
            CheckResult cr = cached.get(username);
            if(password.equals(cr.pwd)){
                return cr.principal;
            }
            throw new AuthenticationException();
    }

    private static final class CheckResult {
        final String pwd;
        final Principal principal;
        CheckResult(String passwd,Principal p) {
            this.pwd = passwd;
            this.principal = p;
        }
    }
}
