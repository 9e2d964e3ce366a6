package com.garlator.security.algorithm.imple.soft.sm2;

/**
 * Base64 for the SM2 classes, handed on to Bouncy Castle's encoder.
 */
public class Base64 {
	/**
	 * Malformed input makes Bouncy Castle throw its unchecked DecoderException.
	 */
	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	/**
	 * The output has no line breaks.
	 */
	public static String encodeToString(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.toBase64String(data);
	}
}
