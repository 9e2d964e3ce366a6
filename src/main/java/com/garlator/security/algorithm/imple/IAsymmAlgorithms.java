/*
 * Declares asymmetric key operations in two forms: with keys the caller passes in, or with the
 * pair kept under an integer key index and key length. The forms meet where a signature made from
 * a stored pair is checked by externalVerify with the matching public key, as SoftRSATest does.
 */
package com.garlator.security.algorithm.imple;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Asymmetric key operations: "external" ones take the caller's keys, "internal" ones use the key
 * pair stored under a key index.
 */
public interface IAsymmAlgorithms {
	public KeyPair generateExternalKeyPairs(int keylength) throws SecurityException;

	/**
	 * Returns the public key of the new pair; SoftRSATest expects a second call for the same index
	 * to replace the stored pair.
	 */
	public PublicKey generateInternalKeyPairs(int keyindex, int keylength) throws SecurityException;

	public byte[] externalPublicKeyEnc(PublicKey pubkey, byte[] data) throws SecurityException;

	public byte[] externalPrivateKeyDec(PrivateKey prikey, byte[] data) throws SecurityException;

	public byte[] internalPublicKeyEnc(int keyindex, int keylength, byte[] data) throws SecurityException;

	public byte[] internalPrivateKeyDec(int keyindex, int keylength, byte[] data) throws SecurityException;

	/**
	 * SoftRSATest passes null for mode and decrypts the result block by block with the public key.
	 */
	public byte[] internalPrivateKeyEnc(int keyindex, int keylength, byte[] data, String mode)
			throws SecurityException;

	public byte[] internalSign(String algtype, int keyindex, int keylength, byte[] data)
			throws SecurityException;

	public boolean internalVerify(String algtype, int keyindex, int keylength, byte[] signdata,
			byte[] indata) throws SecurityException;

	public boolean externalVerify(String algtype, PublicKey pubkey, byte[] signdata, byte[] indata)
			throws SecurityException;

	public PublicKey getPublicKey(int keyindex, int keylength) throws SecurityException;

	public byte[] externalSign(String algtype, PrivateKey prikey, byte[] data) throws SecurityException;

	/**
	 * SoftRSATest passes p12 as Base64 and expects a wrong pin to throw SecurityException, leaving
	 * the index's pair unchanged.
	 */
	public boolean importInternalKeyPairs(String p12, String pin, int keyindex, int keylength)
			throws SecurityException;

	/**
	 * True in SoftRSATest when the Base64 certificate holds the public key of the pair under
	 * keyindex, false for another index's pair.
	 */
	public boolean verifyInternalCert(String cert, int keyindex, int keylength) throws SecurityException;
}
