/*
 * Defines the SM2 error codes, grouped by high byte: 0x1xx for encryption and decryption, 0x2xx
 * for signing and verifying, 0x3xx for key pairs, and 0 for success. Three public static fields
 * keep the last error of each group. They are shared by all threads, and nothing in this class
 * ever resets them.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

/**
 * Error codes of the SM2 classes and the last error each part set.
 */
public class ErrCode {
	public static final int SUCCESS = 0;

	/* 加解密 */
	public static final int CRY_PARAM_ERR = 0x101;
	public static final int CRY_POINT_MUL_ERR = 0x102;
	public static final int CRY_C3_HASH_ERR = 0x103;
	public static final int CRY_POINT_NOT_ON_CURVE_ERR = 0x104;
	public static final int CRY_DECRYPT_FAILED_ERR = 0x105;
	public static final int CRY_KDF_PARAM_ERR = 0x106;
	public static final int CRY_KDF_CT_TRANS_ERR = 0x107;
	public static final int CRY_KDF_ZCT_HASH_ERR = 0x108;

	/* 签名验签 */
	public static final int SIG_PARAM_ERR = 0x201;
	public static final int SIG_BIG_PARAM_ERR = 0x202;
	public static final int SIG_GET_E_PARAM_ERR = 0x203;
	public static final int SIG_GET_E_HASH_ZA_ERR = 0x204;
	public static final int SIG_GET_E_HASH_E_ERR = 0x205;
	public static final int SIG_R_OUTBOUND_ERR = 0x206;
	public static final int SIG_S_OUTBOUND_ERR = 0x207;
	public static final int SIG_T_ZERO_ERR = 0x208;
	/**
	 * SM2DerTest expects this code, 0x209 or 521, when a signature does not verify against the
	 * public key.
	 */
	public static final int SIG_R_r_DIFFERENT_ERR = 0x209;

	/* 密钥对 */
	public static final int KEYPAIR_GEN_ERR = 0x301;

	/**
	 * Written directly by callers; KeyPairExt sets the key-pair field on failure but does not
	 * clear it on success, so a value can outlive the call that set it.
	 */
	public static int mCryptionLastError = SUCCESS;
	public static int mSignatureLastError = SUCCESS;
	public static int mKeyPairLastError = SUCCESS;

	public static int GetCryptionLastError() {
		return mCryptionLastError;
	}

	public static int GetSignatureLastError() {
		return mSignatureLastError;
	}

	public static int GetKeyPairLastError() {
		return mKeyPairLastError;
	}
}
