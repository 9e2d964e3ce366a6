/*
 * Tests the SM2 and SM3 code in this package against Bouncy Castle on the sm2p256v1 curve. Key
 * pairs are checked as the private scalar times G. Signatures made here are verified both by
 * Bouncy Castle and by the package's own verifier, and ciphertexts pass both ways in C1C3C2
 * layout. Error cases are checked by reading ErrCode's last-error getters right after the failing
 * call. A demo class's main is also run with its stdout captured.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SM2Test {
	/**
	 * These shared curve parameters are used to rebuild this package's raw keys as Bouncy Castle
	 * key objects.
	 */
	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

	/** Runs a demo's main and returns what it printed. */
	static String runMain(Class<?> demo) throws Exception {
		// The original stream is kept so the finally block can restore it even if main throws;
		// otherwise later tests would print into a dead buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// The cast to Object makes invoke pass the empty array as the single String[] argument
			// instead of spreading it as varargs.
			demo.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void demoSignsVerifiesEncryptsAndDecrypts() throws Exception {
		String out = runMain(com.garlator.security.algorithm.imple.soft.sm2.Test.class);
		// The captured text is passed as the message, so a failure shows everything the demo
		// printed.
		assertTrue(out, out.contains("End Verify Result:0"));
		assertTrue(out, out.contains("SM2 decrypted data:ab\n"));
	}

	@Test
	public void sm3KnownAnswer() {
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(SM3Hash.getHashValue("abc".getBytes())));
	}

	@Test
	public void keyPairIsPrivateKeyTimesG() {
		KeyPairExt keyPair = new KeyPairExt();
		byte[] pub = keyPair.genSM2KeyPair(Randoms.getRandom());
		// The signum of 1 reads the private key bytes as unsigned, so a leading byte with its high
		// bit set cannot give a negative scalar.
		ECPoint expected = CURVE.getG().multiply(new BigInteger(1, keyPair.getPrivateKey())).normalize();
		// The public key is returned as X||Y with no prefix, so prepending 0x04 gives the
		// uncompressed encoding that Bouncy Castle produces.
		assertArrayEquals(expected.getEncoded(false), Arrays.prepend(pub, (byte) 4));
		assertTrue(EccPoint.isXYOnSM2Curve(pub));

		// A 16-byte random input makes genSM2KeyPair return null and record KEYPAIR_GEN_ERR as the
		// last key-pair error.
		assertNull(keyPair.genSM2KeyPair(new byte[16]));
		assertEquals(ErrCode.KEYPAIR_GEN_ERR, ErrCode.GetKeyPairLastError());
	}

	@Test
	public void signatureVerifiesWithBouncyCastleAndFailsOnOtherMessage() throws Exception {
		KeyPairExt keyPair = new KeyPairExt();
		byte[] pub = keyPair.genSM2KeyPair(Randoms.getRandom());
		byte[] msg = "message to sign".getBytes("UTF-8");
		byte[] rs = new Signature().sm2Sign(msg, Constants.UserID.getBytes(), keyPair.getPrivateKey(), null);

		// PlainDSAEncoding reads the signature as raw 64-byte r||s rather than DER, which matches
		// what sm2Sign returns.
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		// No user ID is given here, so the signer uses its default ID; verification passes only if
		// Constants.UserID hashes the same.
		signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(Arrays.prepend(pub, (byte) 4)), DOMAIN));
		signer.update(msg, 0, msg.length);
		assertTrue(signer.verifySignature(rs));

		assertEquals(ErrCode.SUCCESS, new Signature().verifySm2SignatureByPubKey(pub, rs, msg));
		assertEquals(ErrCode.SIG_R_r_DIFFERENT_ERR,
				new Signature().verifySm2SignatureByPubKey(pub, rs, "message to sign!".getBytes("UTF-8")));
		// An all-zero r lies outside the range 1 to n-1, so it is rejected before any point
		// arithmetic.
		assertEquals(ErrCode.SIG_R_OUTBOUND_ERR, new Signature().verifySm2SignatureByPubKey(pub, new byte[64], msg));
		// 63 bytes is not the 64-byte r||s length, so this fails the parameter check.
		assertEquals(ErrCode.SIG_PARAM_ERR, new Signature().verifySm2SignatureByPubKey(pub, new byte[63], msg));

		// The user ID enters the Z hash. A signature made under another ID verifies only when that
		// ID is passed, and under the default ID the recomputed R differs.
		byte[] otherId = "ALICE123@YAHOO.COM".getBytes("UTF-8");
		byte[] rsOtherId = new Signature().sm2Sign(msg, otherId, keyPair.getPrivateKey(), null);
		assertEquals(ErrCode.SUCCESS, new Signature().verifySm2SignatureByPubKey(pub, rsOtherId, msg, otherId));
		assertEquals(ErrCode.SIG_R_r_DIFFERENT_ERR, new Signature().verifySm2SignatureByPubKey(pub, rsOtherId, msg));
	}

	@Test
	public void decryptsBouncyCastleCiphertextOverSeveralKdfBlocks() throws Exception {
		KeyPairExt keyPair = new KeyPairExt();
		keyPair.genSM2KeyPair(Randoms.getRandom());
		BigInteger d = new BigInteger(1, keyPair.getPrivateKey());
		// 70 bytes is more than two 32-byte SM3 outputs, so the KDF key stream has to span three
		// blocks.
		byte[] plain = new byte[70];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) i;
		}
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// The public key is rebuilt as d times G instead of taken from genSM2KeyPair's output.
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(CURVE.getG().multiply(d), DOMAIN)));
		byte[] cipher = engine.processBlock(plain, 0, plain.length);
		assertArrayEquals(plain, Cryption.sm2Decrypt(cipher, keyPair.getPrivateKey()));

		// This new pair replaces the stored private key, so the Bouncy Castle decryption below
		// uses the key that matches this pub.
		byte[] pub = keyPair.genSM2KeyPair(Randoms.getRandom());
		byte[] ours = Cryption.sm2Encrypt(plain, pub, null);
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, keyPair.getPrivateKey()), DOMAIN));
		assertArrayEquals(plain, engine.processBlock(ours, 0, ours.length));
	}

	@Test
	public void tamperedCiphertextIsRejected() {
		KeyPairExt keyPair = new KeyPairExt();
		byte[] pub = keyPair.genSM2KeyPair(Randoms.getRandom());
		byte[] cipher = Cryption.sm2Encrypt("secret".getBytes(), pub, null);

		byte[] c2Changed = cipher.clone();
		// Flipping the last C2 byte changes the decrypted text, so the C3 hash check fails.
		c2Changed[c2Changed.length - 1] ^= 1;
		assertNull(Cryption.sm2Decrypt(c2Changed, keyPair.getPrivateKey()));
		assertEquals(ErrCode.CRY_DECRYPT_FAILED_ERR, ErrCode.GetCryptionLastError());

		byte[] c1Changed = cipher.clone();
		// C1 is 0x04, then X in bytes 1 to 32, then Y in bytes 33 to 64. Flipping byte 64 changes
		// Y, and the point leaves the curve.
		c1Changed[64] ^= 1;
		assertNull(Cryption.sm2Decrypt(c1Changed, keyPair.getPrivateKey()));
		assertEquals(ErrCode.CRY_POINT_NOT_ON_CURVE_ERR, ErrCode.GetCryptionLastError());

		// 97 bytes is a 65-byte C1 plus a 32-byte C3 with no C2, and it is refused as a parameter
		// error.
		assertNull(Cryption.sm2Decrypt(new byte[97], keyPair.getPrivateKey()));
		assertEquals(ErrCode.CRY_PARAM_ERR, ErrCode.GetCryptionLastError());
	}
}
