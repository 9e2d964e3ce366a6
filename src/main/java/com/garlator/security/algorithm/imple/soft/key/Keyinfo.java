/*
 * Holds one key record for SoftKeyinfoDAO: algorithm name, index and length, the Base64 public
 * key, the wrapped private key, the certificate and the stored part of the wrapping key.
 * SoftRSATest both reads rows back and builds them by hand.
 */
package com.garlator.security.algorithm.imple.soft.key;

/**
 * One row of table keyinfo.
 */
public class Keyinfo {
	/**
	 * Only a setter exists; nothing here reads id.
	 */
	private int id;
	private String keyalg;
	private int keyindex;
	private int keylength;
	/**
	 * Base64 of the X.509-encoded public key, compared as a string in SoftRSATest.
	 */
	private String publickey;
	/**
	 * Base64 of the PKCS#8 private key encrypted with SoftDESede, whose key is key followed by
	 * further characters.
	 */
	private String privatekey;
	private String cert;
	/**
	 * 16 characters in the rows SoftRSATest checks; only the first part of the DESede key.
	 */
	private String key;

	public void setId(int id) {
		this.id = id;
	}

	public String getKeyalg() {
		return keyalg;
	}

	public void setKeyalg(String keyalg) {
		this.keyalg = keyalg;
	}

	public int getKeyindex() {
		return keyindex;
	}

	public void setKeyindex(int keyindex) {
		this.keyindex = keyindex;
	}

	public int getKeylength() {
		return keylength;
	}

	public void setKeylength(int keylength) {
		this.keylength = keylength;
	}

	public String getPublickey() {
		return publickey;
	}

	public void setPublickey(String publickey) {
		this.publickey = publickey;
	}

	public String getPrivatekey() {
		return privatekey;
	}

	public void setPrivatekey(String privatekey) {
		this.privatekey = privatekey;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
