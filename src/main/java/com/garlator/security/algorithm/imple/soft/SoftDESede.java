/*
 * Encrypts and decrypts whole byte arrays with DESede in ECB mode with PKCS#5 padding; both public
 * methods go through one helper that makes a new Cipher on each call, so nothing is shared between
 * calls.
 */
package com.garlator.security.algorithm.imple.soft;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede in ECB mode with PKCS#5 padding under a 24-byte key.
 */
public class SoftDESede {
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	public byte[] cryptionEcbPadding(byte[] data, byte[] key) throws GeneralSecurityException {
		// Output is the input length rounded up to the next multiple of 8, with a full extra block
		// when it is already a multiple.
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	public byte[] decryptEcbPadding(byte[] data, byte[] key) throws GeneralSecurityException {
		return doFinal(Cipher.DECRYPT_MODE, data, key);
	}

	private byte[] doFinal(int mode, byte[] data, byte[] key) throws GeneralSecurityException {
		Cipher cp = Cipher.getInstance(TRANSFORMATION);
		// SoftRSATest builds the 24-byte key from a 16-character stored part followed by 8 more
		// characters.
		cp.init(mode, new SecretKeySpec(key, "DESede"));
		return cp.doFinal(data);
	}
}
