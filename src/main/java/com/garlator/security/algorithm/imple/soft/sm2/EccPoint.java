package com.garlator.security.algorithm.imple.soft.sm2;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Point arithmetic in affine coordinates on y^2 = x^3 + ax + b over GF(p). The point at infinity
 * has no affine form: where it would be the result, null is returned.
 */
public class EccPoint {
	/**
	 * @return {x3, y3} = (x1, y1) + (x2, y2), doubling when both points are the same
	 */
	public static BigInteger[] eccPointAdd(BigInteger x1, BigInteger y1, BigInteger x2,
			BigInteger y2, BigInteger a, BigInteger p) {
		BigInteger lambda;
		// Coordinates are compared by value, so both points must already be reduced mod p.
		if (x1.equals(x2)) {
			// Equal x with different y means P + (-P). Doubling a point with y = 0 also gives
			// infinity, and there 2y1 would have no inverse.
			if (!y1.equals(y2) || y1.signum() == 0) {
				return null;
			}
			// λ = (3x1^2 + a) / 2y1
			lambda = x1.multiply(x1).multiply(BigInteger.valueOf(3)).add(a)
					.multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
		} else {
			// λ = (y2 - y1) / (x2 - x1)
			lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
		}
		BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(p);
		BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
		return new BigInteger[] { x3, y3 };
	}

	/**
	 * @return {x, y} = [k](x, y) by double-and-add, or null for the point at infinity
	 */
	public static BigInteger[] eccPointMul(BigInteger x, BigInteger y, BigInteger k,
			BigInteger a, BigInteger p) {
		BigInteger[] result = null;
		// Bits are scanned from the top: double, then add the base point where the bit is 1. For k
		// = 5 (101b) the steps give P, 2P, 4P, 5P. k = 0 has no bits and returns null.
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			if (result != null) {
				result = eccPointAdd(result[0], result[1], result[0], result[1], a, p);
			}
			if (k.testBit(i)) {
				result = (result == null) ? new BigInteger[] { x, y }
						: eccPointAdd(result[0], result[1], x, y, a, p);
			}
		}
		return result;
	}

	/**
	 * @param XY X || Y, 32 bytes each
	 * @return whether the point lies on the SM2 curve
	 */
	public static boolean isXYOnSM2Curve(byte[] XY) {
		if (XY == null || XY.length != 64) {
			return false;
		}
		BigInteger p = new BigInteger(Constants.SM2_P, 16);
		BigInteger a = new BigInteger(Constants.SM2_A, 16);
		BigInteger b = new BigInteger(Constants.SM2_B, 16);
		BigInteger x = new BigInteger(1, Arrays.copyOfRange(XY, 0, 32));
		BigInteger y = new BigInteger(1, Arrays.copyOfRange(XY, 32, 64));
		// Coordinates at or above p are refused rather than reduced, so each point has exactly one
		// accepted encoding.
		if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
			return false;
		}
		BigInteger left = y.multiply(y).mod(p);
		BigInteger right = x.pow(3).add(a.multiply(x)).add(b).mod(p);
		return left.equals(right);
	}
}
