/*
 * Runs an RSA round trip on the key pair kept under the index given as the first argument, then
 * prints fields of the certificate file named by the second. generateInternalKeyPairs first makes
 * a 2048-bit pair for that index, so the sign, verify, encrypt and decrypt calls that follow all
 * use that same pair. The certificate half only reads the file and calls decode before the getters
 * print what it read.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.garlator.security.algorithm.imple.IAsymmAlgorithms;
import com.garlator.security.algorithm.imple.soft.SoftRSA;
import com.garlator.security.x509.cert.X509CertificateGenerator;

/**
 * Example caller of the library: RSA with a key pair stored by index, then the fields of a
 * certificate file.
 *
 * Usage: RsaCertExample <keyindex> <certificate file, PEM or Base64>
 */
public class RsaCertExample {
    public static void main(String[] args) throws Exception {
        // Throws NumberFormatException for a non-numeric first argument, and
        // ArrayIndexOutOfBoundsException when an argument is missing.
        int keyindex = Integer.parseInt(args[0]);
        int keylength = 2048;
        byte[] text = "Hello from the Security library".getBytes(StandardCharsets.UTF_8);

        IAsymmAlgorithms rsa = new SoftRSA();
        rsa.generateInternalKeyPairs(keyindex, keylength);
        byte[] sign = rsa.internalSign("SHA256withRSA", keyindex, keylength, text);
        System.out.println("signature verified: " + rsa.internalVerify("SHA256withRSA", keyindex, keylength, sign, text));
        // The same keyindex and keylength pick out the pair again, so decrypting enc with its
        // private key should give back the text.
        byte[] enc = rsa.internalPublicKeyEnc(keyindex, keylength, text);
        byte[] dec = rsa.internalPrivateKeyDec(keyindex, keylength, enc);
        System.out.println("decrypted text: " + new String(dec, StandardCharsets.UTF_8));

        X509CertificateGenerator cert = new X509CertificateGenerator();
        // The file is read as US-ASCII text, so decode is handed PEM or Base64 characters and not
        // raw DER bytes.
        cert.decode(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.US_ASCII));
        System.out.println("subject: " + cert.getSubject());
        System.out.println("issuer: " + cert.getIssuer());
        System.out.println("serial number: " + cert.getSerialNumber());
        System.out.println("signature algorithm: " + cert.getSignAlg());
        System.out.println("valid from: " + cert.getNotBefore());
        System.out.println("valid to: " + cert.getNotAfter());
    }
}
