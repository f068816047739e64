// Stand-in for the host application server's class
// com.fensalor.jmx.remote.jmxmp.auth.plain.client.SaslClientSecurityProvider: makes the SASL/PLAIN
// client mechanism that the JMXMP profile "SASL/PLAIN" needs available. The JDK's SunSASL provider
// has it; install checks that a provider offers it.
package com.fensalor.jmx.remote.jmxmp.auth.plain.client;

import java.security.Security;

public final class SaslClientSecurityProvider {
    private SaslClientSecurityProvider() {
    }

    public static void install() {
        if (Security.getProviders("SaslClientFactory.PLAIN") == null)
            throw new IllegalStateException("No security provider offers a SASL/PLAIN client");
    }
}
