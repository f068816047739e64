package com.fensalor.mq.security.user;

import com.fensalor.security.Security;
import com.fensalor.security.SecurityController;

import java.security.Principal;

public final class CacheUserChecker implements UserChecker {
    private final SecurityController ssc = Security.getSecurityController();

     /**
      * The user "anonymous" gets Security.ANONYMOUS with no password check. Every other user goes
      * through logonUser.
      */
     public Principal isLegal(String username, String password) throws Exception {
            if(ANONYMOUS.equals(username)){
                return Security.ANONYMOUS;
            }
            // The backend is asked every time, so a changed password takes effect at once.
            return ssc.logonUser(username, password).getUserPrincipal();
    }
}
