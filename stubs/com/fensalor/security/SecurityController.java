// Stand-in for the host application server's class com.fensalor.security.SecurityController:
// logs users on against a small realm read from <home>/config/realm.properties (read again when
// the file changes), a plain properties file:
//     # user.<name>=<password>
//     user.admin=secret
//     # group.<name>=<user>[,<user>...]
//     group.admins=admin
// A thread may take on another user's identity with impersonate (given a Logon or an access
// token) until revertToSelf; getAccessToken gives the token of the identity the thread has taken,
// an opaque "user:signature" string that impersonate accepts in this server only. As a CORBA
// local object the controller is the server ORB's initial reference "SecurityController".
package com.fensalor.security;

import com.sun.security.auth.UserPrincipal;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HexFormat;
import java.util.Properties;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityController extends org.omg.CORBA.LocalObject {
    private final Supplier<File> realmFile;
    private final ThreadLocal<Deque<Principal>> identities = ThreadLocal.withInitial(ArrayDeque::new);
    private final SecretKeySpec key;
    private Properties realm;
    private String loadedFrom;

    SecurityController(Supplier<File> realmFile) {
        this.realmFile = realmFile;
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        this.key = new SecretKeySpec(secret, "HmacSHA256");
    }

    public Logon logonUser(String user, String password) throws AuthenticationException {
        String expected = user == null ? null : realm().getProperty("user." + user);
        if (expected == null || password == null
                || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
            throw new AuthenticationException();
        return new Logon(new UserPrincipal(user));
    }

    public void impersonate(Object token) {
        Principal user;
        if (token instanceof Logon) {
            user = ((Logon) token).getUserPrincipal();
        } else {
            String s = String.valueOf(token);
            int i = s.lastIndexOf(':');
            if (i < 0 || !MessageDigest.isEqual(sign(s.substring(0, i)).getBytes(StandardCharsets.UTF_8),
                    s.substring(i + 1).getBytes(StandardCharsets.UTF_8)))
                throw new SecurityException("Invalid access token");
            user = new UserPrincipal(s.substring(0, i));
        }
        identities.get().push(user);
    }

    public void revertToSelf() {
        identities.get().poll();
    }

    public Principal getCurrentUser() {
        return identities.get().peek();
    }

    public Object getAccessToken() {
        Principal user = getCurrentUser();
        return user == null ? null : user.getName() + ":" + sign(user.getName());
    }

    boolean isMember(String group, String user) {
        String members = realm().getProperty("group." + group);
        return members != null && Arrays.stream(members.split(",")).map(String::trim).anyMatch(user::equals);
    }

    private String sign(String user) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return HexFormat.of().formatHex(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Properties realm() {
        File file = realmFile.get();
        String stamp = file.getAbsolutePath() + "@" + file.lastModified();
        if (!stamp.equals(loadedFrom)) {
            Properties p = new Properties();
            if (file.isFile()) {
                try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot read realm " + file, e);
                }
            }
            realm = p;
            loadedFrom = stamp;
        }
        return realm;
    }

    /** A successful logon. */
    public static final class Logon {
        private final Principal user;

        Logon(Principal user) {
            this.user = user;
        }

        public Principal getUserPrincipal() {
            return user;
        }
    }
}
