/*
 * Converts an SM2 public key between raw 64-byte X || Y and a DER SubjectPublicKeyInfo naming
 * id-ecPublicKey with the sm2p256v1 curve, going through the 65-byte uncompressed point 04 || X ||
 * Y in both directions.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.io.FileOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * SM2 public key X || Y to and from DER SubjectPublicKeyInfo (id-ecPublicKey, sm2p256v1).
 */
public class SM2PublicKeyDer {
	//64字节X||Y到DER编码的公钥
	public static byte[] sm2PubKeyDerEncode(byte[] XY) throws IOException {
		byte[] point = new byte[65];
		// The 0x04 prefix marks the point as uncompressed; XY must hold at least 64 bytes, or
		// arraycopy throws.
		point[0] = 0x04;
		System.arraycopy(XY, 0, point, 1, 64);
		AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
				GMObjectIdentifiers.sm2p256v1);
		return new SubjectPublicKeyInfo(alg, point).getEncoded(ASN1Encoding.DER);
	}

	//DER编码的公钥或65字节04||X||Y到64字节X||Y
	public static byte[] sm2PubkeyDerDecode(byte[] der) {
		byte[] point = der;
		// A 65-byte array starting with 04 is taken as the bare point; anything else is parsed as
		// SubjectPublicKeyInfo, and its first key-bit byte is skipped in the same way.
		if (der.length != 65 || der[0] != 0x04) {
			point = SubjectPublicKeyInfo.getInstance(der).getPublicKeyData().getBytes();
		}
		byte[] XY = new byte[64];
		System.arraycopy(point, 1, XY, 0, 64);
		return XY;
	}

	//写入当前目录下的sm2PublicKey.der
	public static void testWrite(byte[] der) throws IOException {
		// Writes to the working directory and overwrites any earlier file there.
		FileOutputStream out = new FileOutputStream("sm2PublicKey.der");
		try {
			out.write(der);
		} finally {
			out.close();
		}
	}
}
