/*
 * Verifies SM2 signatures given in DER form, taking the public key either as a DER-encoded key or
 * from an X.509 certificate. Both methods reduce their input to a 64-byte X‖Y key and a decoded
 * signature. They pass these with the message to Signature.verifySm2SignatureByPubKey and return
 * its int result unchanged.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class VerifySignatureDer {
    public int verifySm2SignatureByPubKeyDer (byte[] sm2PublicKeyDer, byte[] sm2SignatureDer, byte[] src) {
        //对SM2公钥以DER编码格式进行解码
        byte[] PublicKey_XY = SM2PublicKeyDer.sm2PubkeyDerDecode(sm2PublicKeyDer);
        //对SM2签名值以DER编码格式进行解码
        byte[] signature = SM2SignatureDer.sm2SignatureDerDecode(sm2SignatureDer);
        //对数据进行验签
        Signature sign = new Signature();
        int result = sign.verifySm2SignatureByPubKey(PublicKey_XY, signature, src);
        
        return result;
    }
    
    /**
     * Accepts the certificate as DER bytes starting 0x30 0x82 or as Base64 text bytes. It extracts
     * the key just as TestSm2Case.getPublicKeyFromCert does, with the same limit of 65 bytes of
     * key data.
     */
    public int verifySm2SignatureByCertDer (byte[] Sm2cert, byte[] sm2SignatureDer, byte[] src) throws Exception {
        byte[] Sm2cert1;
        
        //已是DER编码则直接使用，否则按Base64解码
        if ((Sm2cert[0] == 0x30) && (Sm2cert[1] == (byte)0x82)) {
            Sm2cert1 = Sm2cert;
        } else {
            Sm2cert1 = Base64.decode(Sm2cert);
        }
        
        ByteArrayInputStream bIn = new ByteArrayInputStream(Sm2cert1);
        ASN1InputStream aIn = new ASN1InputStream(bIn);
        
        ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
        Certificate cert = Certificate.getInstance(seq);
        
        SubjectPublicKeyInfo pukinfo = cert.getSubjectPublicKeyInfo();
        byte[] byPuk = pukinfo.getPublicKeyData().getBytes();
        
        //跳过首字节，取公钥X、Y
        byte[] PublicKey_XY = new byte[64];
        for (int i = 0; i < byPuk.length - 1; i++) {
            PublicKey_XY[i] = byPuk[i + 1];
        }
        //对SM2签名值以DER编码格式进行解码
        byte[] signature = SM2SignatureDer.sm2SignatureDerDecode(sm2SignatureDer);
        
        //对数据进行验签
        Signature sign = new Signature();
        int result = sign.verifySm2SignatureByPubKey(PublicKey_XY, signature, src);
        
        // Closed only after verification, so an exception earlier leaves it open, though it wraps
        // only an in-memory ByteArrayInputStream.
        aIn.close();

        return result;
    }
}
