package com.garlator.security.algorithm.imple.soft.sm2;

import org.bouncycastle.util.encoders.Hex;

/**
 * Conversions between ints, bytes and hex strings used by the SM2 classes.
 */
public class Util {
	/**
	 * value in big-endian order in len bytes, e.g. 0x0102 in 4 bytes gives 00 00 01 02.
	 */
	public static byte[] int2ByteArray(int value, int len) {
		byte[] result = new byte[len];
		// An int has only four bytes. A len above 4 leaves leading zeros, and a len below 4 drops
		// the high bytes: 0x010203 in 2 bytes gives 02 03.
		for (int i = 0; i < len && i < 4; i++) {
			result[len - 1 - i] = (byte) (value >>> (8 * i));
		}
		return result;
	}

	/**
	 * Two hex digits per byte of b from offset on.
	 */
	public static String byteArrayToString(byte[] b, int offset) {
		// An offset equal to b.length gives "".
		return Hex.toHexString(b, offset, b.length - offset);
	}

	public static byte[] stringToByteArray(String hex) {
		return Hex.decode(hex);
	}
}
