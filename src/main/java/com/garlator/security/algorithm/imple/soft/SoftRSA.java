/*
 * Provides RSA key generation, chunked PKCS#1 v1.5 encryption and decryption, and signing and
 * verification. Key pairs are either supplied by the caller or held as "internal" pairs addressed
 * by an integer index. Internal pairs are persisted through SoftKeyinfoDAO: the public key is
 * stored as Base64 DER, and the private key DER is stored encrypted with SoftDESede under a random
 * 16-character key joined with key_factor. Every internal operation goes through
 * getInternalKeyPairs, which reads the static rsaKeyMap cache first and otherwise rebuilds the
 * pair from the stored record. Generation and import write the record first and then replace the
 * cache entry. Failures are rethrown as SecurityException carrying only the original message.
 */
package com.garlator.security.algorithm.imple.soft;

import com.garlator.common.util.ResourceUtil;
import com.garlator.security.algorithm.imple.IAsymmAlgorithms;
import com.garlator.security.algorithm.imple.soft.key.Keyinfo;
import com.garlator.security.algorithm.imple.soft.key.SoftKeyinfoDAO;
import com.garlator.security.common.util.KeyFromDER;
import com.garlator.security.common.util.RandomTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;

public class SoftRSA implements IAsymmAlgorithms {
	/**
	 * Static cache of decoded pairs keyed by index, shared by every instance. Entries are added on
	 * generate, import and first load, and are never removed in this class.
	 */
	private static HashMap<Integer, KeyPair> rsaKeyMap= new HashMap<Integer, KeyPair>();
	/**
	 * Read once at class load and appended to each record's random key to form the DESede key. A
	 * record written under one value can only be decrypted under the same value.
	 */
	private static String key_factor=ResourceUtil.getKeyFactor();
	/**
	 * The new pair is neither stored nor cached. The catch wraps the SecurityException from
	 * genExternalKeyPairs again, keeping only its message.
	 */
	public KeyPair generateExternalKeyPairs(int keylength) throws SecurityException {
		KeyPair kp = null;
        try{
        	kp = genExternalKeyPairs(keylength);
        }catch(Exception e){
        	throw new SecurityException(e.getMessage());
        }
        return kp;
	}

	/**
	 * Creates, persists and caches a new pair at keyindex, replacing any earlier pair at that
	 * index, and returns only the public half.
	 */
	public PublicKey generateInternalKeyPairs(int keyindex, int keylength) throws SecurityException {
		PublicKey pubkey = null;
		KeyPair keypair = null;
		try{
			keypair = genInternalKeyPairs(keyindex,keylength);
			if(keypair==null)
				return null;
			pubkey = keypair.getPublic(); 
		}catch(Exception e)
		{
			e.printStackTrace();
			throw new SecurityException(e.getMessage());
		}
		return pubkey;
	}

	/**
	 * Encrypts input of any length by splitting it into chunks that each fit one RSA block; each
	 * doFinal call returns the cipher to its initialised state, so it is reused for every chunk.
	 */
	public byte[] externalPublicKeyEnc(PublicKey pubkey, byte[] data) throws SecurityException {
		byte[] r = null;
		Cipher cp = null;
		String transformation = "RSA/ECB/PKCS1Padding";
        try{ 
        	cp = Cipher.getInstance(transformation); 
            cp.init(Cipher.ENCRYPT_MODE, pubkey); 
            // The chunk size comes from the key itself, so a key that is not an RSAPublicKey fails
            // here with ClassCastException, which is rethrown as SecurityException.
            int keylength = ((RSAPublicKey)pubkey).getModulus().bitLength();
            // PKCS#1 v1.5 padding takes at least 11 bytes of each block. For a 2048-bit modulus
            // the chunk is 256-11=245 bytes, so a 600-byte input splits into 245, 245 and 110
            // bytes and becomes 3×256=768 bytes of ciphertext. An empty input skips the loop and
            // returns an empty array.
            int MAX_ENCRYPT_BLOCK = keylength/8-11;
            int inputLen = data.length; 
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            int offSet = 0; 
            byte[] cache; 
            int i = 0; 
            while (inputLen - offSet > 0) { 
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) { 
                    cache = cp.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);   
                } else { 
                    cache = cp.doFinal(data, offSet, inputLen - offSet); 
                } 
                out.write(cache, 0, cache.length); 
                i++; 
                // The offset is advanced by input chunks consumed, not by cache.length, because
                // each ciphertext chunk is longer than the plaintext chunk it came from.
                offSet = i * MAX_ENCRYPT_BLOCK; 
            } 
            r = out.toByteArray(); 
            out.close(); 
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		return r;
	}

	/**
	 * Reverses externalPublicKeyEnc. Each ciphertext chunk is exactly modulus-length, so 768 bytes
	 * under a 2048-bit key split into three 256-byte blocks. The caller must pass the concatenated
	 * ciphertext unchanged.
	 */
	public byte[] externalPrivateKeyDec(PrivateKey prikey, byte[] data) throws SecurityException {
		byte[] r = null;
		Cipher cp = null;
		String transformation = "RSA/ECB/PKCS1Padding";
        try{ 
        	cp = Cipher.getInstance(transformation); 
            cp.init(Cipher.DECRYPT_MODE, prikey); 
            int keylength = ((RSAPrivateKey)prikey).getModulus().bitLength();
            // Unlike encryption, no padding allowance is subtracted, because the input here is
            // whole ciphertext blocks.
            int MAX_DECRYPT_BLOCK = keylength/8;
            int inputLen = data.length; 
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            int offSet = 0; 
            byte[] cache; 
            int i = 0; 
            while (inputLen - offSet > 0) { 
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) { 
                    cache = cp.doFinal(data, offSet, MAX_DECRYPT_BLOCK); 
                } else { 
                    cache = cp.doFinal(data, offSet, inputLen - offSet); 
                } 
                out.write(cache, 0, cache.length); 
                i++; 
                offSet = i * MAX_DECRYPT_BLOCK; 
            } 
            r = out.toByteArray(); 
            out.close() ; 
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		return r;
	}

	/**
	 * Uses the same chunking as externalPublicKeyEnc, but the chunk size comes from the caller's
	 * keylength rather than from the stored key. keylength must therefore match the modulus of the
	 * key at keyindex. For example, if 4096 were passed for a 2048-bit key, the 501-byte chunks
	 * would exceed one block and the cipher would throw.
	 */
	public byte[] internalPublicKeyEnc(int keyindex, int keylength, byte[] data) throws SecurityException {
		byte[] r = null;
        Cipher cp = null;
        String transformation = "RSA/ECB/PKCS1Padding"; 
        KeyPair kp = null;
        try{
        	kp = getInternalKeyPairs(keyindex);
        	if(kp==null)
        	{
        		// getInternalKeyPairs returns null when neither the cache nor the store has a
        		// record for this index.
        		throw new SecurityException("keyindex "+keyindex+" is null");
        	}  
        	cp = Cipher.getInstance(transformation); 
            cp.init(Cipher.ENCRYPT_MODE, kp.getPublic()); 
            int MAX_ENCRYPT_BLOCK = keylength/8-11;
            int inputLen = data.length; 
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            int offSet = 0; 
            byte[] cache; 
            int i = 0; 
            while (inputLen - offSet > 0) { 
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) { 
                    cache = cp.doFinal(data, offSet, MAX_ENCRYPT_BLOCK); 
                } else { 
                    cache = cp.doFinal(data, offSet, inputLen - offSet); 
                } 
                out.write(cache, 0, cache.length); 
                i++; 
                offSet = i * MAX_ENCRYPT_BLOCK; 
            } 
            r = out.toByteArray(); 
            out.close(); 
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		return r;
	}

	/**
	 * Decrypts with the stored private key. As with internalPublicKeyEnc, keylength/8 must equal
	 * the modulus size of the stored key, or the chunk boundaries will not line up with the
	 * ciphertext blocks.
	 */
	public byte[] internalPrivateKeyDec(int keyindex, int keylength, byte[] data) throws SecurityException {
		byte[] result = null;
		 Cipher cp = null;
	     String transformation = "RSA/ECB/PKCS1Padding"; 
	     KeyPair kp = null;
        try{
        	kp = getInternalKeyPairs(keyindex);
        	if(kp==null)
        		throw new SecurityException("keyindex "+keyindex+" is null");
        	cp = Cipher.getInstance(transformation); 
            cp.init(Cipher.DECRYPT_MODE, kp.getPrivate()); 
            int MAX_DECRYPT_BLOCK = keylength/8;
            int inputLen = data.length; 
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            int offSet = 0; 
            byte[] cache; 
            int i = 0; 
            while (inputLen - offSet > 0) { 
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) { 
                    cache = cp.doFinal(data, offSet, MAX_DECRYPT_BLOCK); 
                } else { 
                    cache = cp.doFinal(data, offSet, inputLen - offSet); 
                } 
                out.write(cache, 0, cache.length); 
                i++; 
                offSet = i * MAX_DECRYPT_BLOCK; 
            } 
            result = out.toByteArray(); 
            out.close() ;   
		}catch(Exception e){
			e.printStackTrace();
			throw new SecurityException(e.getMessage());
		}
		return result;
	}

	/**
	 * Applies the stored private key in encrypt mode. The chunk size keylength/8-11 assumes PKCS#1
	 * padding even when mode supplies a different transformation.
	 */
	public byte[] internalPrivateKeyEnc(int keyindex, int keylength, byte[] data,String mode) throws SecurityException {
		byte[] result = null;
		 Cipher cp = null;
	     String transformation = "RSA/ECB/PKCS1Padding"; 
	     // A null or empty mode keeps the default transformation; any other string is handed to
	     // Cipher.getInstance as given.
	     if(mode!=null&&!"".equals(mode)){
	    	 transformation=mode;
	     }
	     KeyPair kp = null;
        try{
        	kp = getInternalKeyPairs(keyindex);
        	if(kp==null)
        		throw new SecurityException("keyindex "+keyindex+" is null");
        	cp = Cipher.getInstance(transformation); 
            cp.init(Cipher.ENCRYPT_MODE, kp.getPrivate()); 
            int MAX_ENCRYPT_BLOCK = keylength/8-11;
            int inputLen = data.length; 
            ByteArrayOutputStream out = new ByteArrayOutputStream(); 
            int offSet = 0; 
            byte[] cache; 
            int i = 0; 
            while (inputLen - offSet > 0) { 
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) { 
                    cache = cp.doFinal(data, offSet, MAX_ENCRYPT_BLOCK); 
                } else { 
                    cache = cp.doFinal(data, offSet, inputLen - offSet); 
                } 
                out.write(cache, 0, cache.length); 
                i++; 
                offSet = i * MAX_ENCRYPT_BLOCK; 
            } 
            result = out.toByteArray(); 
            out.close() ;   
		}catch(Exception e){
			e.printStackTrace();
			throw new SecurityException(e.getMessage());
		}
		return result;
	}

	/**
	 * Signs with the private key stored at keyindex. algtype is a JCA signature name such as
	 * "SHA1withRSA", the form verifyInternalCert passes.
	 */
	public byte[] internalSign(String algtype, int keyindex, int keylength,
			byte[] data) throws SecurityException {
        byte[] result = null;
        KeyPair kp = null;
        Signature signatue = null;
        try{
        	kp = getInternalKeyPairs(keyindex);
        	if(kp==null)
        		throw new SecurityException("keyindex "+keyindex+" is null");
        	PrivateKey privateKey = kp.getPrivate();
            signatue = Signature.getInstance(algtype);
            signatue.initSign(privateKey);
            signatue.update(data);
            result = signatue.sign();
        }catch(Exception e){
        	throw new SecurityException(e.getMessage());
        }
        return result;
	}

	/**
	 * Verifies against the stored public key. A signature that does not match returns false, while
	 * provider errors such as a bad algorithm name become SecurityException.
	 */
	public boolean internalVerify(String algtype, int keyindex, int keylength,
			byte[] signdata, byte[] indata) throws SecurityException {
		boolean ret = false;
		KeyPair kp = null;
		Signature signatue = null;
        try{
        	kp = getInternalKeyPairs(keyindex);
        	if(kp==null)
        		throw new SecurityException("keyindex "+keyindex+" is null");
        	PublicKey publicKey = kp.getPublic();
            signatue = Signature.getInstance(algtype);
            signatue.initVerify(publicKey);
            signatue.update(indata);
            ret = signatue.verify(signdata);
        }catch(Exception e){
        	throw new SecurityException(e.getMessage());
        }
        return ret;
	}

	/**
	 * Same verification as internalVerify, but with a caller-supplied key; nothing is read from
	 * the cache or the store.
	 */
	public boolean externalVerify(String algtype, PublicKey pubkey,
			byte[] signdata, byte[] indata) throws SecurityException {
		boolean ret = false;
		Signature signatue = null;
		try{
	        signatue = Signature.getInstance(algtype);
	        signatue.initVerify(pubkey);
	        signatue.update(indata);
	        ret = signatue.verify(signdata);
		}catch(Exception e){
			e.printStackTrace();
			throw new SecurityException(e.getMessage());
		}
        return ret;
	}


	/**
	 * Loads and caches the pair on first use just like the cryptographic operations, so calling it
	 * also warms the cache for that index.
	 */
	public PublicKey getPublicKey(int keyindex,int keylength) throws SecurityException { 
		PublicKey pubkey = null;
		KeyPair kp = null;
		try{
			kp = getInternalKeyPairs(keyindex);
        	if(kp==null)
        		throw new SecurityException("keyindex "+keyindex+" is null");
			pubkey = kp.getPublic();
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		return pubkey;
	}
	
	/**
	 * Counterpart of internalSign that uses a caller-supplied private key and touches no shared
	 * state.
	 */
	public byte[] externalSign(String algtype, PrivateKey prikey, byte[] data) throws SecurityException {
		byte[] result = null;
        Signature signatue = null;
        try{
            signatue = Signature.getInstance(algtype);
            signatue.initSign(prikey);
            signatue.update(data);
            result = signatue.sign();
        }catch(Exception e){
        	throw new SecurityException(e.getMessage());
        }
        return result;
	}

	

	/**
	 * Uses the default provider's RSA generator. A length it rejects surfaces as
	 * SecurityException.
	 */
	private   KeyPair genExternalKeyPairs(int length) throws SecurityException{ 
        KeyPair kp = null;
		try{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA"); 
	        kpg.initialize(length);
	        kp = kpg.genKeyPair();
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
        return kp; 
    } 
	
	/**
	 * Generates the pair and stores the public key as Base64 X.509 encoding. The private key's
	 * encoding is encrypted with SoftDESede, Base64-encoded and stored together with the random
	 * key. A record already present for (keyindex, "RSA") is updated in place; otherwise a new one
	 * is added.
	 */
	private   KeyPair genInternalKeyPairs(int keyindex,int keylength) throws SecurityException{ 
        KeyPair kp = null;
        SoftKeyinfoDAO dao = SoftKeyinfoDAO.getInstance();   
		try{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA"); 
	        kpg.initialize(keylength);
	        kp = kpg.genKeyPair();
	        
	        
	        String publickey = new String(Base64.encode(kp.getPublic().getEncoded()));
	        // A fresh random key is drawn for every write, so each stored private key has its own
	        // DESede key. It is saved in the record through setKey so that getInternalKeyPairs can
	        // rebuild the same DESede key later.
	        String key = RandomTool.generateRandomAlphanumeric(16);
	        String enckey = key+key_factor;
	        byte[] encdata = new SoftDESede().cryptionEcbPadding(kp.getPrivate().getEncoded(),enckey.getBytes());
	        String privatekey = new String(Base64.encode(encdata));
	        boolean ret = false;
	        Keyinfo keyinfo = dao.getKeyinfo(keyindex, "RSA");
	        if(keyinfo!=null){
	        	keyinfo.setKeylength(keylength);
		        keyinfo.setPublickey(publickey);
		        keyinfo.setPrivatekey(privatekey);
		        keyinfo.setKey(key);
	        	ret = dao.updateKeyinfo(keyinfo);
	        }else{
	        	keyinfo = new Keyinfo();
	        	keyinfo.setKeyalg("RSA");
	        	keyinfo.setKeyindex(keyindex);
	        	keyinfo.setKeylength(keylength);
		        keyinfo.setPublickey(publickey);
		        keyinfo.setPrivatekey(privatekey);
		        keyinfo.setKey(key);
		        ret = dao.addKeyinfo(keyinfo);
		 
	        }
	        // If the save fails, the method throws before the cache is touched, so rsaKeyMap never
	        // holds a generated pair that was not persisted.
	        if(!ret)
	        	throw new SecurityException("save or update keyinfo error");
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		// Overwrites any cached pair for this index, so later operations immediately use the new
		// key instead of the replaced one.
		rsaKeyMap.put(keyindex, kp);
        return kp; 
    } 
	/**
	 * On a cache miss, reverses the storage steps of genInternalKeyPairs: Base64-decode the stored
	 * private key, decrypt it with the stored key plus key_factor, then Base64-encode the
	 * resulting DER again, since KeyFromDER takes Base64 strings as genInternalKeyPairs stores
	 * them.
	 */
	private KeyPair getInternalKeyPairs(int keyindex){
		KeyPair kp = rsaKeyMap.get(keyindex);
		if(kp!=null)
			return kp;
		SoftKeyinfoDAO dao = SoftKeyinfoDAO.getInstance();
		try{
			Keyinfo keyinfo = dao.getKeyinfo(keyindex, "RSA");
			if(keyinfo!=null){
				String publickey = keyinfo.getPublickey();
				String encdata = keyinfo.getPrivatekey();
				String enckey = keyinfo.getKey()+key_factor;
				byte[] ret = new SoftDESede().decryptEcbPadding(Base64.decode(encdata), enckey.getBytes());
				String privatekey = new String(Base64.encode(ret));
				PublicKey pubkey = KeyFromDER.getRSAPublicKey(publickey);
				PrivateKey prikey = KeyFromDER.getRSAPrivateKey(privatekey);
				kp = new KeyPair(pubkey,prikey);
				// Caching here means the DESede decryption and DER parsing run only once per index
				// for the lifetime of the class.
				rsaKeyMap.put(keyindex, kp);
			}
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		// Null only when the store has no RSA record for keyindex; every caller in this class
		// turns that null into an exception.
		return kp;
		
	}
	

	/**
	 * Imports a Base64 PKCS#12 bundle into slot keyindex, reusing the same encrypted storage
	 * format as genInternalKeyPairs. keylength is recorded as given, not measured from the key.
	 */
	public boolean importInternalKeyPairs(String p12, String pin, int keyindex,
			int keylength) throws SecurityException {
		SoftKeyinfoDAO dao = SoftKeyinfoDAO.getInstance();   
		boolean ret = false;
		try{
			byte[] pkcs12 = Base64.decode(p12);
			ByteArrayInputStream pkcs12InputStream = new ByteArrayInputStream(pkcs12);
		    KeyStore keyStore = KeyStore.getInstance("PKCS12");
		    // The same pin opens both the keystore and the private key entry.
		    keyStore.load(pkcs12InputStream, pin.toCharArray());
		    String keyalias = "";
		    Enumeration<String> enu = keyStore.aliases();
		    // Only the first alias is used. An empty keystore leaves the alias empty, getKey finds
		    // no entry, and the import ends in SecurityException.
		    if(enu.hasMoreElements())
		    	keyalias = enu.nextElement();
		    PrivateKey prikey = (PrivateKey)keyStore.getKey(keyalias, pin.toCharArray());
		    X509Certificate cert = (X509Certificate) keyStore.getCertificate(keyalias);
	        
	        String key = RandomTool.generateRandomAlphanumeric(16);
	        String enckey = key+key_factor;
	        byte[] encdata = new SoftDESede().cryptionEcbPadding(prikey.getEncoded(),enckey.getBytes());
	        String privatekey = new String(Base64.encode(encdata));
	        // The public key is taken from the certificate under the alias, so the stored pair is
	        // the certificate's key together with the entry's private key.
	        String publickey = new String(Base64.encode(cert.getPublicKey().getEncoded()));
	        Keyinfo keyinfo = dao.getKeyinfo(keyindex, "RSA");
	        if(keyinfo!=null){
	        	keyinfo.setKeylength(keylength);
		        keyinfo.setPublickey(publickey);
		        keyinfo.setPrivatekey(privatekey);
		        keyinfo.setKey(key);
	        	ret = dao.updateKeyinfo(keyinfo);
	        }else{
	        	keyinfo = new Keyinfo();
	        	keyinfo.setKeyalg("RSA");
	        	keyinfo.setKeyindex(keyindex);
	        	keyinfo.setKeylength(keylength);
		        keyinfo.setPublickey(publickey);
		        keyinfo.setPrivatekey(privatekey);
		        keyinfo.setKey(key);
		        ret = dao.addKeyinfo(keyinfo);
		 
	        }
	        if(!ret)
	        	throw new SecurityException("save or update keyinfo error");
	        // As in genInternalKeyPairs, the cache entry is replaced only after the record has
	        // been saved.
	        rsaKeyMap.put(keyindex, new KeyPair(cert.getPublicKey(), prikey));
		}catch(Exception e){
			throw new SecurityException(e.getMessage());
		}
		return ret;
	}

	/**
	 * Checks whether a certificate belongs to the internal key by signing a fixed probe string
	 * with SHA1withRSA under the private key at keyindex, then verifying that signature with the
	 * certificate's public key. It returns true only when the two halves correspond. Both sides
	 * use the same getBytes call, so the charset is the same in signing and verifying.
	 */
	public boolean verifyInternalCert(String cert, int keyindex, int keylength)
			throws SecurityException {
		String algtype = "SHA1withRSA";
	    String data = "thisistest";
	    boolean ret = false;
	    try{
	    	byte[] signdata = this.internalSign(algtype, keyindex, keylength, data.getBytes());
	    	PublicKey pubkey = KeyFromDER.getPublicKeyFromCert(cert);
	    	ret = this.externalVerify(algtype, pubkey, signdata, data.getBytes());
	    }catch(Exception e){
	    	throw new SecurityException(e.getMessage());
	    }
	    return ret;
	}
	

	
}
