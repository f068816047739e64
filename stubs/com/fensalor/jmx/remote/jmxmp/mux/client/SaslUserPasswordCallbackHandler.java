// Stand-in for the host application server's class
// com.fensalor.jmx.remote.jmxmp.mux.client.SaslUserPasswordCallbackHandler: answers the SASL
// client's name and password callbacks with the given user and password.
package com.fensalor.jmx.remote.jmxmp.mux.client;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SaslUserPasswordCallbackHandler implements CallbackHandler {
    private final String user;
    private final String password;

    public SaslUserPasswordCallbackHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback c : callbacks) {
            if (c instanceof NameCallback)
                ((NameCallback) c).setName(user);
            else if (c instanceof PasswordCallback)
                ((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
            else
                throw new UnsupportedCallbackException(c);
        }
    }
}
