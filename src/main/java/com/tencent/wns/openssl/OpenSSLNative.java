package com.tencent.wns.openssl;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * The client side of getwid's key agreement: an EC key pair (P-256) whose public key goes to the
 * server, and the ECDH secret shared with the server's public key.
 */
public final class OpenSSLNative {
    private KeyPair keyPair;

    /** The X.509-encoded public key of a new key pair; the argument (curve name) may be empty. */
    public byte[] getPublicKey(String curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec(curve == null || curve.isEmpty() ? "secp256r1" : curve));
        keyPair = g.generateKeyPair();
        return keyPair.getPublic().getEncoded();
    }

    public byte[] computeSharedKey(byte[] serverPublicKey, String unused) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(keyPair.getPrivate());
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(serverPublicKey)), true);
        return ka.generateSecret();
    }
}
