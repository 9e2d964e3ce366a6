/*
 * Decodes a PEM or bare Base64 X.509 certificate string into a Bouncy Castle Certificate and a JDK
 * X509Certificate, and caches its issuer, subject, public key, signature, serial number, validity
 * dates and extensions in fields. decode must run before the getters; until then they return null
 * or 0. Each call to decode overwrites every field. The static format method does the reverse
 * wrapping, splitting Base64 text into 64-character lines between certificate markers.
 */
package com.garlator.security.x509.cert;

import com.garlator.security.common.util.KeyFromDER;
import com.garlator.security.common.util.SignatureAlgorithmConvert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class X509CertificateGenerator {

    private String issuer; // 证书颁发者

    private String subject; // 证书主题

    private PublicKey publicKey; // 证书中包含的公钥信息

    private byte[] signData; // 签名值

    private String signAlg; // 签名算法标识

    private String serialNumber; // 证书序列号

    private Certificate certificate; // Bouncy Castle 中的证书类

    private String base64CertString; // Base64 形式表现的证书

    private X509Certificate x509Certificate; // Sun JDK 中的证书类

    private Extensions extensions; // 扩展项集合

    /**
     * Holds the one-based version number from getVersionNumber, so a v3 certificate gives 3.
     */
    private int version;

    /**
     * Validity period bounds copied from the certificate by decode.
     */
    private Date notBefore;
    private Date notAfter;

    /**
     * 解析证书
     *
     * @param cert Base64 形式的证书字符串
     * @throws CertificateException     证书格式错误
     * @throws IOException              读取字符串流失败
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public void decode(String cert) throws CertificateException, IOException, NoSuchProviderException,
            NoSuchAlgorithmException {
        cert = cert.replaceAll("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
        cert = cert.replaceAll("-----END NEW CERTIFICATE REQUEST-----", "");
        // Line breaks are removed so that the remaining Base64 text is one contiguous run the
        // decoder can read.
        cert = cert.replaceAll("(\r\n|\r|\n|\n\r)", "");

        cert = cert.replaceAll("-----BEGIN CERTIFICATE-----", "");
        cert = cert.replaceAll("-----END CERTIFICATE-----", "");
        cert = cert.replaceAll("-----BEGIN CERTIFICATE REQUEST-----", "");
        cert = cert.replaceAll("-----END CERTIFICATE REQUEST-----", "");
        cert = cert.replaceAll("-----BEGINCERTIFICATE-----", "");
        cert = cert.replaceAll("-----ENDCERTIFICATE-----", "");

        // The decoded DER bytes must start with an ASN.1 SEQUENCE, otherwise
        // ASN1Sequence.getInstance throws. Only the first object in the stream is read.
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(cert));
        ASN1InputStream is = new ASN1InputStream(bais);
        ASN1Sequence seq = ASN1Sequence.getInstance(is.readObject());

        // 证书对象
        certificate = Certificate.getInstance(seq);
        // 证书属性
        issuer = certificate.getIssuer().toString();
        subject = certificate.getSubject().toString();
        // The key is obtained from the cleaned Base64 string rather than from the parsed
        // certificate object.
        publicKey = KeyFromDER.getPublicKeyFromCert(cert);
        signAlg = SignatureAlgorithmConvert.getAlgByIdentify(certificate.getSignatureAlgorithm());
        signData = certificate.getSignature().getBytes();
        // BigInteger.toByteArray gives two's-complement bytes, so a serial whose top bit is set
        // gains a leading zero byte: serial 0x80 becomes "0080", not "80".
        serialNumber = Hex.toHexString(certificate.getSerialNumber().getValue().toByteArray()).toUpperCase();
        // Null when the TBS certificate carries no extensions block; getX509CertificateExtension
        // checks for this.
        extensions = certificate.getTBSCertificate().getExtensions();
        version = certificate.getVersionNumber();
        notBefore = certificate.getStartDate().getDate();
        notAfter = certificate.getEndDate().getDate();

        // Wraps the same parsed structure for callers that need the JDK X509Certificate API.
        x509Certificate = new X509CertificateObject(certificate);
        // Stores the text with markers and line breaks already removed, which is the form format
        // expects.
        base64CertString = cert;
    }

    /**
     * Takes a dotted OID string and returns the parsed extension value's toString. It returns null
     * when the certificate has no extensions or lacks that OID. A malformed OID string makes the
     * ASN1ObjectIdentifier constructor throw.
     */
    public String getX509CertificateExtension(String oid) throws IOException {
        String value = null;
        if (extensions != null) {
            ASN1Encodable obj = extensions.getExtensionParsedValue(new ASN1ObjectIdentifier(oid));
            if (obj != null) {
                value = obj.toString();
            }
        }
        return value;
    }


    /**
     * 证书颁发者
     *
     * @return 证书颁发者信息
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * 证书主题
     *
     * @return 证书主题信息
     */
    public String getSubject() {
        return subject;
    }

    /**
     * 证书序列号
     *
     * @return 证书序列号
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 证书公钥
     *
     * @return 证书公钥
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * 签名值
     *
     * @return 签名值
     */
    public byte[] getSignData() {
        return signData;
    }

    /**
     * 签名算法标识
     *
     * @return 签名算法标识
     */
    public String getSignAlg() {
        return signAlg;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public String getBase64CertString() {
        return base64CertString;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public int getVersion() {
        return version;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * Writes full 64-character lines, then appends the shorter tail once, in the iteration where
     * fewer than 64 characters remain. For a 130-character input, le/64 is 2: i=0 writes
     * characters 0–64, i=1 writes 64–128, and since 130−128=2 it then writes 128–130.
     */
    public static String format(String cert) {
        StringBuffer sb = new StringBuffer();
        sb.append("-----BEGIN CERTIFICATE-----").append("\n");
        int le = cert.length();
        for (int i = 0; i < le / 64; i++) {
            sb.append(cert.substring(64 * i, 64 * (i + 1))).append("\n");
            if (le - 64 * (i + 1) < 64) {
                sb.append(cert.substring(64 * (i + 1), le)).append("\n");
            }
        }
        // The closing marker has no trailing newline, unlike each body line.
        sb.append("-----END CERTIFICATE-----");
        return sb.toString();
    }
}
