// Stand-in for the host application server's class com.fensalor.security.AuthenticationException:
// a user name and password that the realm does not accept.
package com.fensalor.security;

import java.security.GeneralSecurityException;

public class AuthenticationException extends GeneralSecurityException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super("Authentication failed");
    }
}
