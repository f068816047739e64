/*
 * Contract that turns a username and password into a Principal.
 */
package com.fensalor.mq.security.user;

import java.security.Principal;

public interface UserChecker {

    /**
     * CacheUserChecker maps this name to Security.ANONYMOUS without looking at the password.
     */
    public static final String ANONYMOUS = "anonymous";

    public Principal isLegal(String username, String password) throws Exception;

}
