/*
 * Tests the SM2 DER helpers against fixed data from TestSm2Case: a public key, its certificate and
 * two signatures. It covers the demo's printed verify results and reading the certificate as DER
 * or as Base64 text. It also covers signature conversion between 64-byte r || s and DER, encoding
 * from several threads at once, and the public-key DER matching the one inside the certificate.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.Arrays;
import org.junit.Test;

public class SM2DerTest {
	/** TestSm2Case's SM2 public key (04 || X || Y), its certificate, and a signature of STR1 by it. */
	public static final String PUB_KEY = "BLcdPst2RkDaQHgGh/pGM2C2B23iPnqfNA7RY6vYOM7aIVzXJJ69UdZnIehkjCe2CwJKLZbL7WUEWz/15zXbOLk=";
	public static final String CERT = "MIICZTCCAgygAwIBAgIDBpGkMAoGCCqBHM9VAYN1MCQxCzAJBgNVBAYTAkNOMRUwEwYDVQQDDAxDTUNBIFJvb3QgQ0EwHhcNMTMwNTIwMDI0NTQ4WhcNMTMwODIwMDI0NTQ4WjBuMQswCQYDVQQGEwJDTjEPMA0GA1UECAwG5rmW5Y2XMQ8wDQYDVQQHDAbplb/mspkxJTAjBgkqhkiG9w0BCQEWFkNNQ0F0ZXN0dXNlcjFAdGVzdC5jb20xFjAUBgNVBAMMDUNNQ0F0ZXN0dXNlcjIwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAS3HT7LdkZA2kB4Bof6RjNgtgdt4j56nzQO0WOr2DjO2iFc1ySevVHWZyHoZIwntgsCSi2Wy+1lBFs/9ec12zi5o4HiMIHfMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDBDAfBgNVHSMEGDAWgBS0iWzrrP4fq7EOGpsVEVQYF9c8uzBmBgNVHR8EXzBdMFugL6AthitodHRwOi8vd3d3LmNtY2EubmV0L2Rvd25sb2FkL2NybC9DUkwxNjkuY3JsoiikJjAkMRUwEwYDVQQDDAxDTUNBIFJvb3QgQ0ExCzAJBgNVBAYTAkNOMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUXjyeneZHUXudijxy8yksKNmJXOMwCQYDVR0TBAIwADAKBggqgRzPVQGDdQNHADBEAiAVk9lSO2xzGnC7m2Ap4Tq2Z05O8W/pKNVuxjdhReytUwIgB+5/w0jxh4awGsCRhlhZoeolUWYUq1uydytXVLxrAfQ=";
	static final String STR1 = "asdf11234!@#$% ^&***((";
	/**
	 * Base64 DER of SEQUENCE { r, s }, used both for the certificate check and the round-trip
	 * test.
	 */
	static final String STR1_SIG = "MEQCIFoZ5+ArFszAtsQfNC0ONmsjrycwoe0XZU8s2VLcWBY+AiA9EhPy7Vd0VFV+T+IlKrnqFfgfxSh0NlxeSXPkfXga2A==";
	/** TestSm2Case's str3 signature: its r has the top bit set. */
	static final String STR3_SIG = "MEUCIQDhKUd/a3ydGq7R59W7NXB7GEyLsR7czG5WLLLbYjPFGwIgRh8Zr2Kxy+GX6hAnX2y0Qbsq0NAGpqoRwrnMPGFNqR4=";

	@Test
	public void demoVerifiesStr1ByKeyAndByCertificate() throws Exception {
		String out = SM2Test.runMain(TestSm2Case.class);
		// The expected lines end in \n, so the demo's output must use that line ending.
		assertTrue(out, out.contains("公钥验签str1：0\n"));
		assertTrue(out, out.contains("证书验签str1：0\n"));
		// str2 must fail with SIG_R_r_DIFFERENT_ERR, printed in decimal as 521.
		assertTrue(out, out.contains("公钥验签str2：" + ErrCode.SIG_R_r_DIFFERENT_ERR + "\n"));
	}

	@Test
	public void certificateIsReadFromDerOrBase64() throws Exception {
		byte[] xy = Arrays.copyOfRange(Base64.decode(PUB_KEY), 1, 65);
		// CERT.getBytes() is the Base64 text and Base64.decode(CERT) the raw DER; both must give
		// the same X || Y, the point with its 04 byte dropped.
		assertArrayEquals(xy, TestSm2Case.getPublicKeyFromCert(new ByteArrayInputStream(CERT.getBytes())));
		assertArrayEquals(xy, TestSm2Case.getPublicKeyFromCert(new ByteArrayInputStream(Base64.decode(CERT))));
		// Verifying by certificate returns SUCCESS, 0, for STR1's signature when given the Base64
		// certificate text.
		assertEquals(ErrCode.SUCCESS, new VerifySignatureDer().verifySm2SignatureByCertDer(CERT.getBytes(),
				Base64.decode(STR1_SIG), STR1.getBytes()));
	}

	@Test
	public void signatureDerFormsRoundTrip() throws Exception {
		// r is 0x00 then a byte with the top bit set, s starts with two zero bytes
		byte[] shortRs = new byte[64];
		Arrays.fill(shortRs, (byte) 0x11);
		shortRs[0] = 0;
		// r is 00 80 11..., whose positive DER INTEGER needs one leading zero for the sign bit: 32
		// content bytes. s is 00 00 11..., giving a 30-byte INTEGER.
		shortRs[1] = (byte) 0x80;
		shortRs[32] = 0;
		shortRs[33] = 0;
		BigInteger shortR = new BigInteger(1, Arrays.copyOfRange(shortRs, 0, 32));
		BigInteger shortS = new BigInteger(1, Arrays.copyOfRange(shortRs, 32, 64));
		// Bouncy Castle's own minimal DER of the two values is the expected output of both encode
		// overloads.
		byte[] minimal = new DERSequence(new ASN1Encodable[] { new ASN1Integer(shortR), new ASN1Integer(shortS) }).getEncoded();
		assertArrayEquals(minimal, SM2SignatureDer.sm2SignatureDerEncode(shortRs));
		assertArrayEquals(minimal, SM2SignatureDer.sm2SignatureDerEncode(shortR, shortS));
		// Decoding must left-pad each value back to 32 bytes, restoring the dropped zero bytes.
		assertArrayEquals(shortRs, SM2SignatureDer.sm2SignatureDerDecode(minimal));

		// STR3_SIG's r has its top bit set, so its INTEGER carries a leading zero; re-encoding
		// either signature must reproduce its exact DER.
		for (String der64 : new String[] { STR1_SIG, STR3_SIG }) {
			byte[] der = Base64.decode(der64);
			byte[] rs = SM2SignatureDer.sm2SignatureDerDecode(der);
			assertArrayEquals(der, SM2SignatureDer.sm2SignatureDerEncode(rs));
			BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
			BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
			assertArrayEquals(der, SM2SignatureDer.sm2SignatureDerEncode(r, s));
		}
	}

	@Test
	public void signatureDerEncodesInSeveralThreadsAtOnce() throws Exception {
		final byte[] der = Base64.decode(STR3_SIG);
		final byte[] rs = SM2SignatureDer.sm2SignatureDerDecode(der);
		final BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32));
		final BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
		// Any thread can set this flag; it is read only after every thread has been joined.
		final AtomicBoolean wrong = new AtomicBoolean();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				// Each of four threads encodes 20000 times with both overloads, and any mismatch
				// or runtime exception sets the flag.
				for (int i = 0; i < 20000; i++) {
					try {
						if (!Arrays.areEqual(der, SM2SignatureDer.sm2SignatureDerEncode(r, s))
								|| !Arrays.areEqual(der, SM2SignatureDer.sm2SignatureDerEncode(rs))) {
							wrong.set(true);
						}
					} catch (RuntimeException e) {
						wrong.set(true);
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertFalse(wrong.get());
	}

	@Test
	public void publicKeyDerMatchesCertificateKeyInfo() throws Exception {
		byte[] point = Base64.decode(PUB_KEY);
		byte[] xy = Arrays.copyOfRange(point, 1, 65);
		byte[] der = SM2PublicKeyDer.sm2PubKeyDerEncode(xy);
		// The encoded key must match the certificate's SubjectPublicKeyInfo byte for byte,
		// including the algorithm OID and the curve.
		assertArrayEquals(Certificate.getInstance(Base64.decode(CERT)).getSubjectPublicKeyInfo().getEncoded(), der);
		assertArrayEquals(xy, SM2PublicKeyDer.sm2PubkeyDerDecode(der));
		// The bare 65-byte 04 || X || Y takes the short path in sm2PubkeyDerDecode.
		assertArrayEquals(xy, SM2PublicKeyDer.sm2PubkeyDerDecode(point));
	}
}
