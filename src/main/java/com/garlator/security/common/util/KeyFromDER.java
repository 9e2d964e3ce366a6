package com.garlator.security.common.util;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Keys from their Base64 DER forms.
 */
public class KeyFromDER {
    // Bouncy Castle reads SM2 certificate keys as well as RSA ones.
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * @param publickey Base64 X.509 SubjectPublicKeyInfo
     */
    public static PublicKey getRSAPublicKey(String publickey) throws GeneralSecurityException {
        // The RSA key factories come from the installed providers; only certificates go through
        // Bouncy Castle.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publickey)));
    }

    /**
     * @param privatekey Base64 PKCS#8
     */
    public static PrivateKey getRSAPrivateKey(String privatekey) throws GeneralSecurityException {
        // Malformed Base64 raises Bouncy Castle's unchecked DecoderException, not a
        // GeneralSecurityException.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privatekey)));
    }

    /**
     * @param cert Base64 DER certificate, RSA or SM2
     */
    public static PublicKey getPublicKeyFromCert(String cert) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);
        // Only the public key is taken from the certificate; nothing else in it is examined here.
        return factory.generateCertificate(new ByteArrayInputStream(Base64.decode(cert))).getPublicKey();
    }
}
