// Stand-in for the host application server's server side of SASL/PLAIN, the counterpart of
// com.fensalor.jmx.remote.jmxmp.auth.plain.client.SaslClientSecurityProvider: makes the SASL/PLAIN
// server mechanism (RFC 4616) that the JMXMP profile "SASL/PLAIN" needs available; the JDK has only
// the client. install adds it as a security provider: the user and password a client sends are
// logged on at the realm (com.fensalor.security), and that user is the authorization id.
package com.fensalor.jmx.remote.jmxmp.auth.plain.server;

import com.fensalor.security.AuthenticationException;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public final class SaslServerSecurityProvider extends Provider {
    private static final long serialVersionUID = 1L;
    private static final String NAME = "FensalorSaslServer";

    private SaslServerSecurityProvider() {
        super(NAME, "1.0", "SASL/PLAIN server over the realm");
        put("SaslServerFactory.PLAIN", Factory.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider(NAME) == null)
            Security.addProvider(new SaslServerSecurityProvider());
    }

    public static final class Factory implements SaslServerFactory {
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
                CallbackHandler handler) {
            return "PLAIN".equals(mechanism) ? new PlainServer() : null;
        }

        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] { "PLAIN" };
        }
    }

    private static final class PlainServer implements SaslServer {
        private String user;

        public String getMechanismName() {
            return "PLAIN";
        }

        /** The response is [authzid] NUL authcid NUL passwd; an authzid other than the user is refused. */
        public byte[] evaluateResponse(byte[] response) throws SaslException {
            String[] parts = new String(response, StandardCharsets.UTF_8).split("\0", -1);
            if (parts.length != 3 || !(parts[0].isEmpty() || parts[0].equals(parts[1])))
                throw new SaslException("Malformed PLAIN response");
            try {
                com.fensalor.security.Security.getSecurityController().logonUser(parts[1], parts[2]);
            } catch (AuthenticationException e) {
                throw new SaslException("Authentication failed for " + parts[1], e);
            }
            user = parts[1];
            return null;
        }

        public boolean isComplete() {
            return user != null;
        }

        public String getAuthorizationID() {
            return user;
        }

        public byte[] unwrap(byte[] incoming, int offset, int len) {
            throw new IllegalStateException("PLAIN has no security layer");
        }

        public byte[] wrap(byte[] outgoing, int offset, int len) {
            throw new IllegalStateException("PLAIN has no security layer");
        }

        public Object getNegotiatedProperty(String name) {
            return Sasl.QOP.equals(name) ? "auth" : null;
        }

        public void dispose() {
        }
    }
}
