/*
 * Carries the link handshake: target router and linker, a passphrase hash, source router and
 * linker, and an idle timeout. A sender builds it with the full constructor and serializes it
 * through writeRequest. A receiver gets an empty instance from the factory and fills it with
 * readRequest, so both methods must keep the same field order.
 */
package com.fensalor.mq.net.protocol;

import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;

import java.io.IOException;

public class HandShake extends LinkProtocolUnit {
    private String targetRouter;
    private String targetLinker;
    private String passphraseHash;
    private String srcRouter;
    private String srcLinker;
    private int idleTimeout;
    /**
     * Left empty so the protocol factory can create an instance before readRequest fills in its
     * fields.
     */
    public HandShake() {
    }

    public HandShake(String targetRouter, String targetLinker, String passphraseHash, String srcRouter, String srcLinker, int idleTimeout) {
         this.targetRouter = targetRouter;
         this.targetLinker = targetLinker;
         this.passphraseHash = passphraseHash;
         this.srcRouter = srcRouter;
         this.srcLinker = srcLinker;
         this.idleTimeout = idleTimeout;
    }

    public String getTargetRouter() {
        return targetRouter;
    }

    public String getTargetLinker() {
        return targetLinker;
    }

    public String getPassphraseHash() {
        return passphraseHash;
    }

    public String getSrcRouter() {
        return srcRouter;
    }

    public String getSrcLinker() {
        return srcLinker;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    @Override
    public int getType() {
        return HANDSHAKE;
    }

    @Override
    protected void writeRequest(DataByteArrayOutputStream dos) throws IOException {
        // Writes five UTF strings and then one int. readRequest reads them back in exactly this
        // order, so reordering either side breaks decoding.
        dos.writeUTF(targetRouter);
        dos.writeUTF(targetLinker);
        dos.writeUTF(passphraseHash);
        dos.writeUTF(srcRouter);
        dos.writeUTF(srcLinker);
        dos.writeInt(idleTimeout);
    }

    @Override
    protected void readRequest(DataByteArrayInputStream dis) throws IOException {
        targetRouter = dis.readUTF();
        targetLinker = dis.readUTF();
        passphraseHash = dis.readUTF();
        srcRouter = dis.readUTF();
        srcLinker = dis.readUTF();
        idleTimeout = dis.readInt();
    }
}
