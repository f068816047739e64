/*
 * Runs one side of a routing connection's handshake, then encrypts and decrypts the protocol units
 * sent over it. The client sends its random, address and compression settings and gets back the
 * server's random, address and, when the server has an exchange key, an encrypted 48-byte
 * pre-master value. Both sides derive the same master secret, keys and IVs from that value and the
 * two randoms, then install Blowfish ciphers. A finished exchange of 12-byte hashes checks that
 * both sides agree. Readers block in `waitForCompletion` until the handshake thread marks the
 * state completed.
 */
package com.fensalor.mq.routing;

import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.routing.protocol.Handshake;
import com.fensalor.mq.routing.protocol.HandshakeFinished;
import com.fensalor.mq.transport.ProtocolUnit;
import com.fensalor.mq.util.CipherDataByteArrayInputStream;
import com.fensalor.mq.util.CipherDataByteArrayOutputStream;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.net.Muxer;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用于进行HandShake操作：协商加密与压缩相关的设置,以及交换key等。
 */
public class Handshaker
{
    private final RoutingConnection connection;
    private final boolean clientMode;
    /**
     * This side's own flag: it decides whether outgoing units are encrypted and is sent to the
     * peer, which uses it to decide whether to decrypt.
     */
    private final boolean secureTransport;
    /**
     * Moves PENDING to IN_PROGRESS to COMPLETED under this object's monitor; it never moves back,
     * so each instance handshakes once.
     */
    private int state;
    /**
     * The peer's flag; only when it is true are incoming units decrypted.
     */
    private boolean oppositeSecureTransport = false;
    /**
     * Peer's muxer address: taken from the reply's destination fields on the client and from the
     * request's source fields on the server.
     */
    private String destServerIP = null;
    private int destServerPort = -1;
	private boolean compress;
	private int compressThreshold;

    private static final SecureRandom prng = new SecureRandom();   
    /**
     * 32 bytes each; both sides hold both after the handshake, and every derivation below needs
     * them set first.
     */
    private byte[] clientRandom, serverRandom;
    /**
     * 48 bytes once derived; it stays null when no exchange key was used, which makes both
     * finished methods return at once.
     */
    private byte[] masterSecret;
    private byte[] clientKey, serverKey;
    private byte[] clientIV, serverIV;
    /**
     * Null until the handshake installs them; while null, units pass through in plain form.
     */
    private Cipher readCipher, writeCipher;

    private static final int HANDSHAKE_PENDING     = 0;
    private static final int HANDSHAKE_IN_PROGRESS = 1;
    private static final int HANDSHAKE_COMPLETED   = 2;
    
    private static final String CIPHER_ALG = "Blowfish/CBC/PKCS5Padding";
    private static final String KEY_ALG = "Blowfish";
    /**
     * 128/8 = 16 key bytes and 64/8 = 8 IV bytes, so each direction takes 24 bytes of a key block.
     */
    private static final int KEY_SIZE = 128/Byte.SIZE;
    private static final int IV_SIZE = 64/Byte.SIZE;
  
	public Handshaker(RoutingConnection c, boolean clientMode, boolean secureTransport) {
		connection = c;
        this.clientMode = clientMode;    
        state = HANDSHAKE_PENDING;   
        this.secureTransport = secureTransport;
	}

    public boolean isClientMode() {
        return clientMode;
    }

    String getDestServerIP() {
        return destServerIP;
    }

    int getDestServerPort() {
        return destServerPort;
    }
    
    byte[] generateRandom() {
        byte[] r = new byte[32];
        prng.nextBytes(r);
        return r;
    }
    
    /** @return server name */
    String clientHandshake(String clientName, String exchangeKey, boolean compress, int compressThreshold, String checkSumAlg)
        throws MessageQueueException
    {
        // Precondition is client mode with no handshake begun; the assert checks this only when
        // assertions are enabled.
        synchronized (this) {
            assert clientMode && state == HANDSHAKE_PENDING;
            state = HANDSHAKE_IN_PROGRESS;
        }
        try {
            clientRandom = generateRandom();   
            Handshake h = new Handshake(clientName, clientRandom, secureTransport);   
            
            Muxer mx = Muxer.getMuxer();
            h.setSrcServerIP(mx.getBindAddress().getHostAddress());
            h.setSrcServerPort(mx.getPort());
            h.setCompress(compress);
            h.setCompressThreshold(compressThreshold);
            h.setCheckSumAlg(checkSumAlg);
            
            // The reply carries the server's random, its transport flag, its muxer address, the
            // encrypted pre-master bytes and the server's router name.
            h = connection.request(h); 
            serverRandom = h.getServerRandom();  
            oppositeSecureTransport = h.isServerSecureTransport();
            destServerIP = h.getDestServerIP();
            destServerPort = h.getDestServerPort();
            byte[] ek = h.getExchangeKeys();
            // An empty array means the server had no exchange key; no secrets are derived, both
            // ciphers stay null and traffic stays plain.
            if( ek.length != 0) {
                setExchangeKeys(ek, exchangeKey);
                changeReadCipher();
                changeWriteCipher();
            }
            return h.getServerRouter();
        } finally {
            // Runs even when the request or key setup fails, so blocked readers are always woken
            // instead of waiting forever.
            synchronized (this) {
                state = HANDSHAKE_COMPLETED;
                this.notifyAll();
            } 
        }
    }


    void serverHandshake(Handshake h, String exchangeKey) throws MessageQueueException {
        synchronized (this) {
            // Checked with an exception rather than an assert, so a repeated or misdirected
            // handshake request is always rejected.
            if (clientMode || state != HANDSHAKE_PENDING) {
                throw new MessageQueueException("Invalid handshake request");
            }
            state = HANDSHAKE_IN_PROGRESS;
        }
      
        try {
            oppositeSecureTransport = h.isClientSecureTransport();
            destServerIP = h.getSrcServerIP();
            destServerPort = h.getSrcServerPort();
            clientRandom = h.getClientRandom();
            serverRandom = generateRandom();
            h.setServerRandom(serverRandom);

            // Null or empty means no encryption: an empty array tells the client to skip key
            // setup.
            if (exchangeKey != null && exchangeKey.length() != 0) {
                
                h.setExchangeKeys(generateExchangeKeys(exchangeKey));   
            } else {
                h.setExchangeKeys(new byte[0]);
            }
            h.setServerSecureTransport(secureTransport);

            Muxer mx = Muxer.getMuxer();
            h.setDestServerIP(mx.getBindAddress().getHostAddress());
            h.setDestServerPort(mx.getPort());
            h.setDeferredReply(true); 
            connection.sendReply(h);
            // Ciphers are installed only after the reply has been sent, so the reply itself is
            // written while `writeCipher` is still null.
            changeReadCipher();
            changeWriteCipher();
        } finally {
            synchronized (this) {
                state = HANDSHAKE_COMPLETED;
                this.notifyAll();
            } 
        }
    }

    private boolean waitForCompletion() {
        // A completed handshake returns without taking the lock.
        if (state == HANDSHAKE_COMPLETED) return true;

        synchronized (this) {
            // A non-handshake unit arriving before any handshake started is a protocol error, not
            // something to wait for.
            if (state == HANDSHAKE_PENDING) {
                throw new IllegalStateException("Unexpected protocol unit");
            }
            while (state != HANDSHAKE_COMPLETED) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports false; `readProtocolUnit` then
                    // carries on with whatever ciphers are set.
                    Thread.currentThread().interrupt();
                  
                    return false;
                }
            }
        }
        return true;
    }

    void sendFinished() throws MessageQueueException {
        // Without a master secret there is nothing to verify, so the finished exchange is skipped.
        if (masterSecret == null) return;
        byte[] lh  = computeFinishedHashes(clientMode);
        byte[] rh  = computeFinishedHashes(!clientMode);
        HandshakeFinished f = new HandshakeFinished(lh);
        f = connection.request(f); 
        // `lh` is this side's hash to send; `rh` is what the peer must answer with, computed with
        // the opposite role.
        if (!Arrays.equals(rh, f.getHashes())) {
            throw new MessageQueueException("Bad handshake hashes");
        }
    }

    void receiveFinished(HandshakeFinished f) throws MessageQueueException {
        if (masterSecret == null) return;
        // Checks the peer's hash under the peer's role, then overwrites the unit's hashes with
        // this side's own, the value the peer's `sendFinished` expects.
        if (!Arrays.equals(f.getHashes(), computeFinishedHashes(!clientMode))) {
            throw new MessageQueueException("Bad handshake hashes");
        }
        byte[] lh  = computeFinishedHashes(clientMode);
        f.setHashes(lh);        
    }
    
    /**
     * Each role uses its own label and puts its own random first in the seed, so client and server
     * hashes differ; both are 12 bytes.
     */
    private byte[] computeFinishedHashes(boolean isClient) throws MessageQueueException {
        if (isClient) {
            byte[] seed = concat(clientRandom, serverRandom);
            return PRF(masterSecret, "client finished", seed, 12);
        } else {
            byte[] seed = concat(serverRandom, clientRandom);
            return PRF(masterSecret, "server finished", seed, 12);
        }
    }

    /**
     * Encrypts only when this side is secure and a write cipher exists, matching the peer's read
     * rule, which tests this side's flag and its own read cipher.
     */
    void writeProtocolUnit(DataByteArrayOutputStream out, ProtocolUnit pu) 
        throws IOException
    {
        // type 128 is always sent unencrypted
        if (secureTransport && writeCipher != null && pu.getType() != 128) {
            // Locking the shared cipher stops two writers from mixing their units into one cipher
            // stream.
            synchronized (writeCipher) {
                CipherDataByteArrayOutputStream cout = new CipherDataByteArrayOutputStream(out, writeCipher);
                pu.writeContent(cout);
                cout.close();
            }
        } else {
            pu.writeContent(out);
        }        
    }
    
    void readProtocolUnit(DataByteArrayInputStream in, ProtocolUnit pu) 
        throws IOException
    {
        // Handshake units of this type are read plain and before waiting, because the handshake
        // itself must be readable while still pending.
        if( pu.getType() == 128 ) {
            pu.readContent(in);
            return;
        }
        // Every other unit waits for the handshake so that `readCipher` and
        // `oppositeSecureTransport` are final before the read decision.
        waitForCompletion(); 
        if(readCipher==null){
            pu.readContent(in);
            return;
        }
        if( ! oppositeSecureTransport  ) {
            pu.readContent(in);
            return;
        }
        synchronized (readCipher) {
            CipherDataByteArrayInputStream cin;
            cin = new CipherDataByteArrayInputStream(in, readCipher);
            pu.readContent(cin);
            cin.close();
        }
    }

    /**
     * Server side: the 48 random bytes become this side's secrets and are sent encrypted under a
     * key both sides derive from the shared exchange key.
     */
    private byte[] generateExchangeKeys(String exchangeKey) throws MessageQueueException {
        byte pm[] = new byte[48];
        prng.nextBytes(pm);
        computeSecrets(pm);
        try {
            Cipher c = getKeyExchangeCipher(exchangeKey, Cipher.ENCRYPT_MODE);
            return c.doFinal(pm);
        } catch (Exception e) {
            throw new MessageQueueException(e.getMessage(), e);
        }
    }

    /**
     * Client side: decrypting with the same derived key recovers the server's 48 bytes. A
     * different exchange key normally fails on padding here, or it yields other secrets that the
     * finished check then rejects.
     */
    private void setExchangeKeys(byte[] ekeys, String exchangeKey) throws MessageQueueException {
        try {
            Cipher c = getKeyExchangeCipher(exchangeKey, Cipher.DECRYPT_MODE);
            byte[] pm = c.doFinal(ekeys);
            computeSecrets(pm);
        } catch (Exception e) {
            throw new MessageQueueException(e.getMessage(), e);
        }
    }
    

    /**
     * Derives 24 bytes from the exchange key and both randoms: bytes 0 to 15 form the Blowfish key
     * and bytes 16 to 23 form the CBC IV. Both sides get the same cipher only because the randoms
     * are already exchanged.
     */
    private Cipher getKeyExchangeCipher(String exchangeKey, int mode) throws Exception {
        byte[] seed = concat(clientRandom, serverRandom);
        byte[] keydata = PRF(exchangeKey.getBytes("UTF8"), "key exchange", seed, KEY_SIZE+IV_SIZE);
        byte[] k = new byte[KEY_SIZE];
        byte[] iv = new byte[IV_SIZE];
        System.arraycopy(keydata, 0, k, 0, KEY_SIZE);
        System.arraycopy(keydata, KEY_SIZE, iv, 0, IV_SIZE);
        SecretKeySpec ks = new SecretKeySpec(k, KEY_ALG);
        IvParameterSpec ivs = new IvParameterSpec(iv);
        Cipher c = Cipher.getInstance(CIPHER_ALG);
        c.init(mode, ks, ivs);
        return c;
    }
    
    /**
     * The master secret seed is client random then server random, while the key block seed puts
     * the server random first; both sides must keep this order.
     */
    private void computeSecrets(byte[] pm) throws MessageQueueException {
        clientKey = new byte[KEY_SIZE];
        serverKey = new byte[KEY_SIZE];
        clientIV = new byte[IV_SIZE];
        serverIV = new byte[IV_SIZE];

        final int msLength = 48;
        
        // master secret
        masterSecret = PRF(pm, "master secret", concat(clientRandom, serverRandom), msLength);
        
        // key block
        byte[] seed = concat(serverRandom, clientRandom);
        // The 48-byte block is cut as client key 0 to 15, server key 16 to 31, client IV 32 to 39,
        // server IV 40 to 47, so exactly 48 bytes are used.
        byte[] kb = PRF(masterSecret, "key expansion", seed, msLength);
        
        int offset = 0;
        System.arraycopy(kb, offset, clientKey, 0, KEY_SIZE);      offset += KEY_SIZE;
        System.arraycopy(kb, offset, serverKey, 0, KEY_SIZE);      offset += KEY_SIZE;
        System.arraycopy(kb, offset, clientIV,  0, IV_SIZE);      offset += IV_SIZE;
        System.arraycopy(kb, offset, serverIV,  0, IV_SIZE);
    }

    private void changeReadCipher() throws MessageQueueException {
        // so client mode, we use server keys for reading        
        if (clientKey == null || serverKey == null) return;
        try {
            // The client decrypts with server keys and the server with client keys, so each side's
            // read cipher matches the other side's write cipher.
            SecretKeySpec ks = new SecretKeySpec(clientMode ? serverKey : clientKey, KEY_ALG);
            IvParameterSpec iv = new IvParameterSpec(clientMode ? serverIV : clientIV);
            readCipher = Cipher.getInstance(CIPHER_ALG);
            readCipher.init(Cipher.DECRYPT_MODE, ks, iv);
        } catch (Exception e) {
            throw new MessageQueueException(e.getMessage(), e);
        }
    }   

    private void changeWriteCipher() throws MessageQueueException {
        // so client mode, we use client keys for writing
        if (clientKey == null || serverKey == null) return;
        try {
            SecretKeySpec ks = new SecretKeySpec(clientMode ? clientKey : serverKey, KEY_ALG);
            IvParameterSpec iv = new IvParameterSpec(clientMode ? clientIV : serverIV);
            writeCipher = Cipher.getInstance(CIPHER_ALG);
            writeCipher.init(Cipher.ENCRYPT_MODE, ks, iv);
        } catch (Exception e) {
            throw new MessageQueueException(e.getMessage(), e);
        }
    }   

    /** 
     * TLS PRF.
     * 主要通过HMAC_MD5和HMAC_SHA1生成以下数据:  
     *  1.master secret (keyBlock)  
     *  2.client and server key and iv block  
     *  3.finished message  
     */
    private byte[] PRF(byte[] secret, String labelParam, byte[] seed, int len) 
    throws MessageQueueException {
        byte[] label = labelParam.getBytes();      
        byte[] ret = new byte[len];
        
        Mac md5, sha1;
        try {
        	//从字面上看,secret有一半与MD5关联,另一半于SHA1关联
            int n = (secret.length + 1) / 2;
            // n rounds half the length up: a 48-byte secret gives n = 24, so MD5 keys on bytes 0
            // to 23 and SHA1 on 24 to 47; a 5-byte secret gives n = 3, and byte 2 is shared.
            md5 = Mac.getInstance("HmacMD5");
            md5.init(new SecretKeySpec(secret, 0, n, "HMAC"));
            sha1 = Mac.getInstance("HmacSHA1");
            sha1.init(new SecretKeySpec(secret, secret.length - n, n, "HMAC"));
        } catch (Exception e) {
            throw new MessageQueueException(e.getMessage(), e);
        }

        // generate MD5
        md5.update(label);
        md5.update(seed);
        byte[] b = md5.doFinal();
        int pos = 0;
        // Each round hashes the chained value plus label and seed. With len = 48, MD5's 16-byte
        // digests fill it in 3 rounds, and with len = 12 one round fills it.
        while (pos < len) {
            md5.update(b);
            md5.update(label);
            md5.update(seed);
            byte[] digest = md5.doFinal();
            // The bound on `pos + i` truncates the last digest, e.g. 12 of 16 bytes for the
            // finished hashes.
            for (int i = 0; i < digest.length && pos + i < len; i++) {
                ret[pos + i] = digest[i];
            }  
            pos += digest.length;
            // The chained value is re-hashed on its own each round, so every round's output
            // depends on all earlier ones.
            b = md5.doFinal(b);
        }

        // generate SHA1
        sha1.update(label);
        sha1.update(seed);
        b = sha1.doFinal();
        pos = 0;
        while (pos < len) {        
            sha1.update(b);
            sha1.update(label);
            sha1.update(seed);
            byte[] digest = sha1.doFinal();
            for (int i = 0; i < digest.length && pos+i < len; i++) {
                // SHA1 output is XORed over the MD5 output, so the result mixes both; 20-byte
                // digests need 3 rounds for 48 bytes, the last using 8.
                ret[pos + i] ^= digest[i];
            }  
            pos += digest.length;
            b = sha1.doFinal(b);
        }

        return ret;
    }  
    
    /**
     * Joins b1 then b2; with two 32-byte randoms this gives the 64-byte seeds used above.
     */
    private static byte[] concat(byte[] b1, byte[] b2) {
        byte[] b = new byte[b1.length + b2.length];
        int offset = 0;
        System.arraycopy(b1, 0, b, offset, b1.length);  offset += b1.length;
        System.arraycopy(b2, 0, b, offset, b2.length);
        return b;
    }

}
