/*
 * Exercises SM2 signature verification against fixed Base64 test vectors. The same three messages
 * and signatures are checked twice: once with the decoded public key and once with a certificate.
 * The key is then stripped of its leading byte, re-encoded through SM2PublicKeyDer and checked
 * again. Finally, each verification path is timed over 100 calls. getPublicKeyFromCert repeats the
 * certificate-to-key extraction that VerifySignatureDer does internally and reads its input
 * through InputStreamToByte, but main never calls it.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class TestSm2Case {

    /**
     * Reads the stream one byte at a time until read() returns -1, so an empty stream gives an
     * empty array. iStrm is left open for the caller to close.
     */
    public static byte[] InputStreamToByte(InputStream iStrm) throws IOException{
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream(); 
        int ch; 
        while ((ch = iStrm.read()) != -1) { 
            bytestream.write(ch); 
        } 
        byte data[] = bytestream.toByteArray(); 
        bytestream.close(); 
        return data;
    }
    /**
     * Returns the 64-byte X‖Y public key of an X.509 certificate read from a stream holding either
     * DER bytes or Base64 text.
     */
    public static byte[] getPublicKeyFromCert(InputStream incert) throws Exception{
        
        byte[] in = InputStreamToByte(incert);
        // Input starting 0x30 0x82 is treated as DER, which is an ASN.1 SEQUENCE whose length sits
        // in the next two bytes (30 82 01 00 means 256 content bytes). Anything else, including
        // other length forms such as 30 81, goes to the Base64 path. Input shorter than two bytes
        // throws on the index check.
        byte[] Sm2cert1;
        //已是DER编码则直接使用，否则按Base64解码
        if ((in[0] == 0x30) && (in[1] == (byte) 0x82)) {
            Sm2cert1 = in;
        } else {
            Sm2cert1 = Base64.decode(in);
        }
        
        ASN1InputStream aIn = new ASN1InputStream(Sm2cert1);
        
        // readObject gives the first top-level ASN.1 object, and the cast throws
        // ClassCastException if it is not a SEQUENCE.
        ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
        Certificate cert = Certificate.getInstance(seq);
        
        SubjectPublicKeyInfo pukinfo = cert.getSubjectPublicKeyInfo();
        // The BIT STRING contents hold the key point with one leading byte ahead of X and Y, and
        // the loop below drops that byte.
        byte[] byPuk = pukinfo.getPublicKeyData().getBytes();
        
        //跳过首字节，取公钥X、Y
        byte[] PublicKey_xy = new byte[64];
        // Copies byPuk[1..] into the fixed 64-byte array. Exactly 65 bytes of key data fill it,
        // fewer leave trailing zeros, and more than 65 would index past its end.
        for (int i = 0; i < byPuk.length - 1; i++) {
            PublicKey_xy[i] = byPuk[i + 1];
        }
        aIn.close();
        return PublicKey_xy;
    }

    public static void main(String[] args) throws Exception {
        String pubKey = "BLcdPst2RkDaQHgGh/pGM2C2B23iPnqfNA7RY6vYOM7aIVzXJJ69UdZnIehkjCe2CwJKLZbL7WUEWz/15zXbOLk=";
        // One verifier instance is reused for every call below.
        VerifySignatureDer verifysign = new VerifySignatureDer () ;
        
        String certBase64 = "MIICZTCCAgygAwIBAgIDBpGkMAoGCCqBHM9VAYN1MCQxCzAJBgNVBAYTAkNOMRUwEwYDVQQDDAxDTUNBIFJvb3QgQ0EwHhcNMTMwNTIwMDI0NTQ4WhcNMTMwODIwMDI0NTQ4WjBuMQswCQYDVQQGEwJDTjEPMA0GA1UECAwG5rmW5Y2XMQ8wDQYDVQQHDAbplb/mspkxJTAjBgkqhkiG9w0BCQEWFkNNQ0F0ZXN0dXNlcjFAdGVzdC5jb20xFjAUBgNVBAMMDUNNQ0F0ZXN0dXNlcjIwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAS3HT7LdkZA2kB4Bof6RjNgtgdt4j56nzQO0WOr2DjO2iFc1ySevVHWZyHoZIwntgsCSi2Wy+1lBFs/9ec12zi5o4HiMIHfMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDBDAfBgNVHSMEGDAWgBS0iWzrrP4fq7EOGpsVEVQYF9c8uzBmBgNVHR8EXzBdMFugL6AthitodHRwOi8vd3d3LmNtY2EubmV0L2Rvd25sb2FkL2NybC9DUkwxNjkuY3JsoiikJjAkMRUwEwYDVQQDDAxDTUNBIFJvb3QgQ0ExCzAJBgNVBAYTAkNOMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUXjyeneZHUXudijxy8yksKNmJXOMwCQYDVR0TBAIwADAKBggqgRzPVQGDdQNHADBEAiAVk9lSO2xzGnC7m2Ap4Tq2Z05O8W/pKNVuxjdhReytUwIgB+5/w0jxh4awGsCRhlhZoeolUWYUq1uydytXVLxrAfQ=";
        
        String str1 = "asdf11234!@#$% ^&***((";
        String str1Base64 = "MEQCIFoZ5+ArFszAtsQfNC0ONmsjrycwoe0XZU8s2VLcWBY+AiA9EhPy7Vd0VFV+T+IlKrnqFfgfxSh0NlxeSXPkfXga2A==";
        
        String str2 = "蓝湖样本集团adsfadsf13241324！@#￥%……………&**（（）adfadsfadsfkjmv;zx,vkwercknkajla";
        String str2Base64 = "MEQCIDnnTfVSezhjA4wL2tJf6Q7rmkxcyCFkibOR+NekZL4vAiBW7Ef/pYLraY2upO44wMoIbDt/o9eFwQSaxLf/dSZTDg==";

        String str3 = "蓝湖样本集团adsfadsf13241324！@#￥%……………&**（（）"
                + "（蓝湖样本集团adsfadsf13241324！@#￥%……………&**（（）"
                + "（蓝湖样本集团adsfadsf13241324！@#￥%……………&**（（）"
                + "（蓝湖样本集团adsfadsf13241324！@#￥%……………&**（（）"
                + "（";
        String str3Base64 = "MEUCIQDhKUd/a3ydGq7R59W7NXB7GEyLsR7czG5WLLLbYjPFGwIgRh8Zr2Kxy+GX6hAnX2y0Qbsq0NAGpqoRwrnMPGFNqR4=";

        // Each call passes the decoded key, the decoded DER signature and the message bytes.
        // getBytes() uses the platform default charset, so the bytes checked for the non-ASCII
        // str2 and str3 depend on that setting. The int results are only printed, never compared.
        int verifysignaturestr1 = verifysign.verifySm2SignatureByPubKeyDer(Base64.decode(pubKey), Base64.decode(str1Base64), str1.getBytes());
        
        int verifysignaturestr2 = verifysign.verifySm2SignatureByPubKeyDer(Base64.decode(pubKey), Base64.decode(str2Base64), str2.getBytes());
        
        int verifysignaturestr3 = verifysign.verifySm2SignatureByPubKeyDer(Base64.decode(pubKey), Base64.decode(str3Base64), str3.getBytes());
        System.out.println("公钥验签str1：" + verifysignaturestr1);
        System.out.println("公钥验签str2：" + verifysignaturestr2);
        System.out.println("公钥验签str3：" + verifysignaturestr3);
        
        // The same three messages and signatures are now verified with the key that
        // verifySm2SignatureByCertDer extracts from the certificate.
        int verifysignaturestr11 = verifysign.verifySm2SignatureByCertDer(Base64.decode(certBase64), Base64.decode(str1Base64), str1.getBytes());
        
        int verifysignaturestr22 = verifysign.verifySm2SignatureByCertDer(Base64.decode(certBase64), Base64.decode(str2Base64), str2.getBytes());
        
        int verifysignaturestr33 = verifysign.verifySm2SignatureByCertDer(Base64.decode(certBase64), Base64.decode(str3Base64), str3.getBytes());
        System.out.println("证书验签str1：" + verifysignaturestr11);
        System.out.println("证书验签str2：" + verifysignaturestr22);
        System.out.println("证书验签str3：" + verifysignaturestr33);
        
        // Drops the first byte of the decoded key to get the 64-byte X‖Y form, by the same loop as
        // the certificate path.
        byte[] publicKey = Base64.decode(pubKey);
        byte[] publicKeyxy = new byte[64];
        
        //跳过首字节，取公钥X、Y
        for(int i = 0; i < publicKey.length - 1; i++) {
            publicKeyxy[i] = publicKey[i + 1];
        }
        SM2PublicKeyDer.testWrite(SM2PublicKeyDer.sm2PubKeyDerEncode(publicKeyxy));
        // The encoding is built a second time here, its length is printed, and it is then verified
        // against str3's signature.
        byte[] sm2PublicKeyDer = SM2PublicKeyDer.sm2PubKeyDerEncode(publicKeyxy);
        System.out.println(sm2PublicKeyDer.length);
        int verifysignaturestr55 = verifysign.verifySm2SignatureByPubKeyDer(sm2PublicKeyDer, Base64.decode(str3Base64), str3.getBytes());
        System.out.println("证书验签str5：" + verifysignaturestr55);
        
        // Each timed iteration also does three Base64 decodes and one getBytes() conversion, so
        // the printed milliseconds cover more than verification.
        long pre = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            String str = "asdf11234!@#$% ^&***((";
            String strBase64 = "MEQCIFoZ5+ArFszAtsQfNC0ONmsjrycwoe0XZU8s2VLcWBY+AiA9EhPy7Vd0VFV+T+IlKrnqFfgfxSh0NlxeSXPkfXga2A==";
            verifysign.verifySm2SignatureByPubKeyDer(Base64.decode(pubKey), Base64.decode(strBase64), str.getBytes());

        }
        long post = System.currentTimeMillis();
        System.out.println("公钥验签循环100次时间：" + (post-pre) + "ms");
        
        // Unlike the key loop, each iteration here also reparses the whole certificate before
        // verifying.
        long pre1 = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            String str = "asdf11234!@#$% ^&***((";
            String strBase64 = "MEQCIFoZ5+ArFszAtsQfNC0ONmsjrycwoe0XZU8s2VLcWBY+AiA9EhPy7Vd0VFV+T+IlKrnqFfgfxSh0NlxeSXPkfXga2A==";
            verifysign.verifySm2SignatureByCertDer(Base64.decode(certBase64), Base64.decode(strBase64), str.getBytes());

        }
        long post1 = System.currentTimeMillis();
        System.out.println("证书验签循环100次时间：" + (post1-pre1) + "ms");
    }
}
