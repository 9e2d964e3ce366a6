package com.garlator.security.algorithm.imple.soft.sm2;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * SM2 key pair: private key d in [1, n-2], public key [d]G.
 */
public class KeyPairExt {
	private byte[] priKey = null;

	/**
	 * @param rand 32 random bytes from which d is taken
	 * @return public key X || Y (64 bytes), or null with the key-pair error set
	 */
	public byte[] genSM2KeyPair(byte[] rand) {
		if (rand == null || rand.length != 32) {
			ErrCode.mKeyPairLastError = ErrCode.KEYPAIR_GEN_ERR;
			return null;
		}
		BigInteger n = new BigInteger(Constants.SM2_N, 16);
		// Reducing mod n-2 and then adding 1 puts d in [1, n-2]. Random bytes that are 0 mod n-2
		// give d = 1.
		BigInteger d = new BigInteger(1, rand).mod(n.subtract(BigInteger.valueOf(2))).add(BigInteger.ONE);
		BigInteger[] XY = EccPoint.eccPointMul(new BigInteger(Constants.SM2_G_X, 16),
				new BigInteger(Constants.SM2_G_Y, 16), d, new BigInteger(Constants.SM2_A, 16),
				new BigInteger(Constants.SM2_P, 16));
		if (XY == null) {
			ErrCode.mKeyPairLastError = ErrCode.KEYPAIR_GEN_ERR;
			return null;
		}
		// priKey changes only on success, so a failed call leaves the previous key. d and both
		// coordinates are left-padded to 32 bytes each.
		priKey = BigIntegers.asUnsignedByteArray(32, d);
		byte[] pubKey = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, XY[0]), 0, pubKey, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, XY[1]), 0, pubKey, 32, 32);
		return pubKey;
	}

	public byte[] getPrivateKey() {
		return priKey;
	}
}
