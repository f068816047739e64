/*
 * Protocol unit that carries a client's login to the server and brings back the connection id and
 * router the server assigns. The request writes the factory name, a credential-type byte and the
 * checksum algorithm, then only the fields that type needs. readRequest must consume them in the
 * same order. The constructor chosen sets the credential type, and writeReply/readReply carry
 * connectionId and router.
 */
package com.fensalor.jms.transport;

import com.fensalor.jms.util.EncryptEncoding;
import com.fensalor.mq.transport.IOHelper;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.Base64;
import com.fensalor.util.Uuid;

import java.io.IOException;

public class Authenticate extends JMSProtocolUnit {

    /**
     * Algorithm names for the encrypted credential type; nothing here checks a chosen algorithm
     * against this list.
     */
    public static final String[] ALGORITHMS =
    {"AES", "Blowfish", "DES", "DESede"};

    /**
     * Credential type codes are sent as one byte; readRequest rejects any value outside 0 to 3
     * with an IOException.
     */
    public static final int ANONYMOUS = 0;

    public static final int OPAQUE = 1;

    public static final int USERNAME_PASSWORD = 2;

    public static final int ENCRYPT_USERNAME_PASSWORD = 3;

    private String factoryName;

    private int credentialType;

    private Object accessToken;

    private String username;

    private String password;

    private String algorithm;

    private String checkSumAlg;
    
    private Uuid connectionId;

    private String router;

    public Authenticate() {
    }

    public Authenticate(String factoryName) {
        this.factoryName = factoryName;
        this.credentialType = ANONYMOUS;
    }

    public Authenticate(String factoryName, Object accessToken) {
        this.factoryName = factoryName;
        this.accessToken = accessToken;
        // A null token falls back to ANONYMOUS, so no token object is written.
        this.credentialType = (accessToken == null) ? ANONYMOUS : OPAQUE;
    }

    public Authenticate(String factoryName, String username, String password) {
        this.factoryName = factoryName;
        this.username = username;
        this.password = password;
        // A null or empty username gives ANONYMOUS, and the password is then not sent; for
        // example, ("f", "", "pw") writes no credentials.
        this.credentialType =
            username == null || username.length() == 0 ? ANONYMOUS : USERNAME_PASSWORD;
    }

    public Authenticate(String factoryName, String username,
                        String password, String algorithm) {
        try {
            // The password is encrypted with the named algorithm and a null key argument, then
            // Base64-encoded so it can travel as a UTF string. Any failure, including the
            // NullPointerException from a null password, becomes a RuntimeException naming the
            // algorithm.
            this.password = Base64.encode(EncryptEncoding.encode(algorithm, null, password.getBytes()));
        }
        catch (Exception e) {
            throw new RuntimeException("Error occured when encrypt the password with algorithm:" + algorithm);
        }
        this.factoryName = factoryName;
        this.username = username;
        this.algorithm = algorithm;
        // Unlike the plain username constructor, this one always sets the encrypted type, even for
        // an empty username.
        this.credentialType = ENCRYPT_USERNAME_PASSWORD;
    }

    public int getType() {
        // Fixed type code for this unit; each protocol unit class in this package returns a
        // different one.
        return 64;
    }

    public String getConnectionFactoryName() {
        return factoryName;
    }

    public int getCredentialType() {
        return credentialType;
    }

    public Object getAccessToken() {
        return accessToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Uuid getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Uuid connectionId) {
        this.connectionId = connectionId;
    }
    
    public String getAlgorithm() {
        return algorithm;
    }

    public String getRouter() {
    	return router;
    }

    public void setRouter(String router) {
    	this.router = router;
    }
    
    public String getCheckSumAlg() {
        return checkSumAlg;
    }

    public void setCheckSumAlg(String checkSumAlg) {
        this.checkSumAlg = checkSumAlg;
    }

    // JMSProtocolUnit

    protected void writeRequest(DataByteArrayOutputStream out)
            throws IOException {
        out.writeUTF(factoryName);
        // writeByte keeps only the low 8 bits, and the type codes 0 to 3 fit in them.
        out.writeByte(credentialType);
        out.writeUTF(checkSumAlg);
        switch (credentialType) {
        case ANONYMOUS:
            break;
        case OPAQUE:
            IOHelper.writeObject(out, accessToken);
            break;
        case USERNAME_PASSWORD:
            out.writeUTF(username);
            out.writeUTF(password);
            break;
        case ENCRYPT_USERNAME_PASSWORD:
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeUTF(algorithm);
            break;
        default:
            // With assertions enabled, an unknown type fails here; with assertions off, nothing is
            // written after checkSumAlg.
            assert false;
        }
    }

    protected void readRequest(DataByteArrayInputStream in)
            throws IOException {
        factoryName = in.readUTF();
        // Read as unsigned, so the byte maps back to 0 to 255 before the switch.
        credentialType = in.readUnsignedByte();
        checkSumAlg = in.readUTF();
        switch (credentialType) {
        case ANONYMOUS:
            break;
        case OPAQUE:
            try {
                accessToken = IOHelper.readObject(in);
            }
            catch (ClassNotFoundException e) {
                // The unknown-class error is rethrown as IOException, keeping only its message and
                // not the cause.
                throw new IOException("Class not found: " + e.getMessage());
            }
            break;
        case USERNAME_PASSWORD:
            username = in.readUTF();
            password = in.readUTF();
            break;
        case ENCRYPT_USERNAME_PASSWORD:
            username = in.readUTF();
            password = in.readUTF();
            algorithm = in.readUTF();
            break;
        default:
            throw new IOException("Invalid credential type: " + credentialType);
        }
    }

    protected void writeReply(DataByteArrayOutputStream out)
            throws IOException {
        // The reply carries only the connection id and router, so both must be set through their
        // setters before writing.
        out.writeUuid(connectionId);
        out.writeUTF(router);
    }

    protected void readReply(DataByteArrayInputStream in)
            throws IOException {
        connectionId = in.readUuid();
        router = in.readUTF();
    }
}
