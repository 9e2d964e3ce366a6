package com.garlator.security.algorithm.imple.soft.sm2;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 digest, computed by Bouncy Castle's SM3Digest.
 */
public class SM3Hash {
	/**
	 * @return the 32-byte digest of data, or null when data is null
	 */
	public static byte[] getHashValue(byte[] data) {
		// An empty array is hashed like any other message; only null gives null.
		if (data == null) {
			return null;
		}
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}
}
