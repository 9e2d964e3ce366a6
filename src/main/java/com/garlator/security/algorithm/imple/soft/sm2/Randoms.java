/*
 * Gives 32 bytes from a new SecureRandom on each call, the length KeyPairExt.genSM2KeyPair
 * requires.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.security.SecureRandom;

public class Randoms {
	/**
	 * @return 32 random bytes from SecureRandom
	 */
	public static byte[] getRandom() {
		byte[] rand = new byte[32];
		new SecureRandom().nextBytes(rand);
		return rand;
	}
}
