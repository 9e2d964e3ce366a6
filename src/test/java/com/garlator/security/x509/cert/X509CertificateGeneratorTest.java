/*
 * Checks that X509CertificateGenerator decodes a certificate and exposes its fields through
 * getters after decode. One case is an SM2 certificate from a Base64 constant. The other is a
 * freshly self-signed RSA certificate turned into PEM by format and fed back with CRLF line
 * endings.
 */
package com.garlator.security.x509.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import com.garlator.security.algorithm.imple.soft.SoftRSA;
import com.garlator.security.algorithm.imple.soft.SoftRSATest;
import com.garlator.security.algorithm.imple.soft.sm2.SM2DerTest;

public class X509CertificateGeneratorTest {

    @Test
    public void decodesSm2CertificateFromBase64() throws Exception {
        X509CertificateGenerator gen = new X509CertificateGenerator();
        gen.decode(SM2DerTest.CERT);
        assertEquals("C=CN,CN=CMCA Root CA", gen.getIssuer());
        assertTrue(gen.getSubject(), gen.getSubject().endsWith("CN=CMCAtestuser2"));
        // The serial number comes back as uppercase hex digits.
        assertEquals("0691A4", gen.getSerialNumber());
        assertEquals("SM3withSM2", gen.getSignAlg());
        assertEquals(3, gen.getVersion());
        byte[] point = Base64.decode(SM2DerTest.PUB_KEY);
        // Bytes 1 to 32 of the decoded point are X after the 0x04 prefix, and they must equal the
        // affine X of the decoded key.
        assertEquals(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), ((ECPublicKey) gen.getPublicKey()).getW().getAffineX());
        assertEquals("[1.3.6.1.5.5.7.3.2, 1.3.6.1.5.5.7.3.4]", gen.getX509CertificateExtension("2.5.29.37"));
        // An extension the certificate lacks, here subject alternative name, yields null.
        assertNull(gen.getX509CertificateExtension("2.5.29.17"));
    }

    @Test
    public void decodesRsaCertificateFromFormattedPem() throws Exception {
        KeyPair kp = new SoftRSA().generateExternalKeyPairs(1024);
        X509Certificate cert = SoftRSATest.selfSigned(kp);
        String pem = X509CertificateGenerator.format(Base64.toBase64String(cert.getEncoded()));
        String[] lines = pem.split("\n");
        assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
        // The Base64 body is wrapped at 64 characters per line.
        assertEquals(64, lines[1].length());
        assertEquals("-----END CERTIFICATE-----", lines[lines.length - 1]);

        X509CertificateGenerator gen = new X509CertificateGenerator();
        // Replacing LF with CRLF checks that decode accepts Windows line endings.
        gen.decode(pem.replace("\n", "\r\n"));
        assertEquals("C=CN,O=Garlator,CN=Security Test", gen.getSubject());
        assertEquals("0080", gen.getSerialNumber());
        assertEquals("SHA256withRSA", gen.getSignAlg());
        assertEquals(kp.getPublic(), gen.getPublicKey());
        assertEquals(cert, gen.getX509Certificate());
        assertArrayEquals(cert.getSignature(), gen.getSignData());
    }
}
