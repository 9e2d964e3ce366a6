/*
 * Exercises SoftRSA through IAsymmAlgorithms against a fresh SQLite key database. It covers
 * external keys, keys generated under an index, a row inserted directly through SoftKeyinfoDAO, an
 * empty index and a PKCS#12 import. The class setup deletes the database file named in
 * db.properties and runs keyinfo.sql once, so every test shares one store and each uses its own
 * indexes, 11 to 14, with 404 left empty. LONG_DATA is longer than one 1024-bit RSA block, so the
 * encryption tests rely on SoftRSA splitting data into blocks.
 */
package com.garlator.security.algorithm.imple.soft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.util.Date;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garlator.common.util.ResourceUtil;
import com.garlator.security.algorithm.imple.IAsymmAlgorithms;
import com.garlator.security.algorithm.imple.soft.key.Keyinfo;
import com.garlator.security.algorithm.imple.soft.key.SQLiteHelper;
import com.garlator.security.algorithm.imple.soft.key.SoftKeyinfoDAO;

public class SoftRSATest {
	private static final byte[] LONG_DATA = new byte[300];
	private final IAsymmAlgorithms rsa = new SoftRSA();

	/** Applies the shipped schema to a new test database. */
	@BeforeClass
	public static void createKeyStore() throws Exception {
		// Deleting first makes each run start from the schema alone; delete's result is ignored,
		// so a missing file is fine.
		new File(ResourceUtil.getDbPath()).delete();
		// The \A delimiter makes next() return the whole script as one token.
		Scanner sql = new Scanner(SoftRSATest.class.getResourceAsStream("/keyinfo.sql"), "UTF-8").useDelimiter("\\A");
		SQLiteHelper helper = new SQLiteHelper();
		Connection conn = helper.getConnection();
		conn.createStatement().executeUpdate(sql.next());
		helper.closeConnection(conn);
		// Bytes run 0 to 255 and then wrap: casting 256..299 gives 0..43.
		for (int i = 0; i < LONG_DATA.length; i++) {
			LONG_DATA[i] = (byte) i;
		}
	}

	@Test
	public void externalKeysEncryptAndSign() {
		KeyPair kp = rsa.generateExternalKeyPairs(1024);
		byte[] enc = rsa.externalPublicKeyEnc(kp.getPublic(), LONG_DATA);
		// Three 128-byte blocks match 117-byte chunks under PKCS#1 v1.5 padding with a 1024-bit
		// key, since 2 × 117 = 234 < 300 ≤ 351.
		assertEquals(3 * 128, enc.length);
		assertArrayEquals(LONG_DATA, rsa.externalPrivateKeyDec(kp.getPrivate(), enc));

		byte[] sig = rsa.externalSign("SHA256withRSA", kp.getPrivate(), LONG_DATA);
		assertTrue(rsa.externalVerify("SHA256withRSA", kp.getPublic(), sig, LONG_DATA));
		// The same signature must fail for other data.
		assertFalse(rsa.externalVerify("SHA256withRSA", kp.getPublic(), sig, "other".getBytes()));
	}

	@Test
	public void storedKeysEncryptSignAndAreKeptWrapped() throws Exception {
		PublicKey pub = rsa.generateInternalKeyPairs(11, 1024);
		// The key read back for index 11 must equal the one generation returned.
		assertEquals(pub, rsa.getPublicKey(11, 1024));

		byte[] enc = rsa.internalPublicKeyEnc(11, 1024, LONG_DATA);
		assertArrayEquals(LONG_DATA, rsa.internalPrivateKeyDec(11, 1024, enc));
		byte[] privEnc = rsa.internalPrivateKeyEnc(11, 1024, LONG_DATA, null);
		// Decrypting with the public key block by block only works if private-key encryption used
		// PKCS#1 padding and 128-byte blocks.
		assertArrayEquals(LONG_DATA, decrypt(pub, privEnc));

		byte[] sig = rsa.internalSign("SHA1withRSA", 11, 1024, LONG_DATA);
		assertTrue(rsa.internalVerify("SHA1withRSA", 11, 1024, sig, LONG_DATA));
		// A stored-key signature must also verify through the external path with the returned
		// public key.
		assertTrue(rsa.externalVerify("SHA1withRSA", pub, sig, LONG_DATA));

		Keyinfo row = SoftKeyinfoDAO.getInstance().getKeyinfo(11, "RSA");
		assertEquals(1024, row.getKeylength());
		assertEquals(Base64.toBase64String(pub.getEncoded()), row.getPublickey());
		byte[] wrapped = Base64.decode(row.getPrivatekey());
		assertEquals(16, row.getKey().length());
		// Requires the 24-byte wrapping key to be the 16-character key column followed by
		// testwrap, 16 + 8 = 24 bytes.
		byte[] pkcs8 = new SoftDESede().decryptEcbPadding(wrapped, (row.getKey() + "testwrap").getBytes());
		// The unwrapped bytes must parse as a PKCS#8 RSA key, which shows the column holds the
		// wrapped private key.
		assertEquals("RSA", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)).getAlgorithm());

		// Generating again under index 11 must overwrite the row: the stored public key afterwards
		// equals the second one.
		PublicKey second = rsa.generateInternalKeyPairs(11, 1024);
		assertEquals(Base64.toBase64String(second.getEncoded()),
				SoftKeyinfoDAO.getInstance().getKeyinfo(11, "RSA").getPublickey());
	}

	@Test
	public void keyAddedToTheStoreIsLoadedAndUnwrapped() throws Exception {
		KeyPair kp = rsa.generateExternalKeyPairs(1024);
		Keyinfo row = new Keyinfo();
		row.setKeyalg("RSA");
		row.setKeyindex(12);
		row.setKeylength(1024);
		row.setPublickey(Base64.toBase64String(kp.getPublic().getEncoded()));
		// Wraps the key by the same rule SoftRSA's stored rows follow: 0123456789abcdef plus
		// testwrap as the DESede key, with only the first 16 characters kept in the key column.
		row.setPrivatekey(Base64.toBase64String(new SoftDESede().cryptionEcbPadding(kp.getPrivate().getEncoded(),
				"0123456789abcdeftestwrap".getBytes())));
		row.setKey("0123456789abcdef");
		assertTrue(SoftKeyinfoDAO.getInstance().addKeyinfo(row));

		// Signing with index 12 succeeds only if SoftRSA unwraps a hand-made row by that same
		// rule, which ties the row format to SoftRSA.
		byte[] sig = rsa.internalSign("SHA256withRSA", 12, 1024, LONG_DATA);
		assertTrue(rsa.externalVerify("SHA256withRSA", kp.getPublic(), sig, LONG_DATA));
	}

	@Test
	public void indexWithNoKeyIsRefused() {
		try {
			rsa.internalSign("SHA1withRSA", 404, 1024, LONG_DATA);
			fail();
		} catch (SecurityException e) {
			// The exact message text is asserted, so changing SoftRSA's wording breaks this test.
			assertEquals("keyindex 404 is null", e.getMessage());
		}
	}

	@Test
	public void importedPkcs12ReplacesTheIndexKey() throws Exception {
		// Index 13 already holds a generated pair, so the import has to replace it rather than
		// create it.
		rsa.generateInternalKeyPairs(13, 1024);
		KeyPair kp = rsa.generateExternalKeyPairs(1024);
		X509Certificate cert = selfSigned(kp);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// The same pin 1234 protects both the key entry and the store below.
		p12.setKeyEntry("key", kp.getPrivate(), "1234".toCharArray(), new X509Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, "1234".toCharArray());
		String p12Base64 = Base64.toBase64String(out.toByteArray());
		String certBase64 = Base64.toBase64String(cert.getEncoded());

		assertTrue(rsa.importInternalKeyPairs(p12Base64, "1234", 13, 1024));
		assertTrue(rsa.verifyInternalCert(certBase64, 13, 1024));
		// After import, the stored public key equals the imported pair's key.
		assertEquals(kp.getPublic(), rsa.getPublicKey(13, 1024));

		rsa.generateInternalKeyPairs(14, 1024);
		// Index 14 holds an unrelated pair, so the certificate must not verify against it.
		assertFalse(rsa.verifyInternalCert(certBase64, 14, 1024));
		try {
			rsa.importInternalKeyPairs(p12Base64, "wrong", 14, 1024);
			fail();
		} catch (SecurityException e) {
			// A wrong pin must throw and leave index 14 without the certificate's key.
			assertFalse(rsa.verifyInternalCert(certBase64, 14, 1024));
		}
	}

	/** A self-signed SHA256withRSA certificate for kp, made the way a CA tool would. */
	@SuppressWarnings("deprecation")
	public static X509Certificate selfSigned(KeyPair kp) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=Security Test,O=Garlator,C=CN");
		// 0x80 is 128, whose DER INTEGER needs a leading zero byte.
		gen.setSerialNumber(BigInteger.valueOf(0x80));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		// Validity runs from one day before now to one day after (86400000 ms = 24 hours); issuer
		// equals subject, so the certificate verifies with its own key.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate cert = gen.generate(kp.getPrivate());
		assertNotNull(cert);
		return cert;
	}

	private static byte[] decrypt(PublicKey pub, byte[] data) throws Exception {
		Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cp.init(Cipher.DECRYPT_MODE, pub);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// data's length must be a multiple of 128, or the last doFinal reads past the end; 3
		// blocks of 128 give back 300 bytes.
		for (int off = 0; off < data.length; off += 128) {
			out.write(cp.doFinal(data, off, 128));
		}
		return out.toByteArray();
	}
}
