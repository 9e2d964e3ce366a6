package com.garlator.security.algorithm.imple.soft.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2 signing and verification over the curve set in Constants, with SM3 as the hash. Failures
 * return null or an error code and also set ErrCode.mSignatureLastError.
 */
public class Signature {
	/** 是否重新生成了随机数k，如果重新生成了，那就再去验证一下 */
    boolean IsReGenerateRand = false;
    
    /**
     * generate signature
     *
     * @param e   digest of Za and the message to be signed, Za is digest of
     *			  the user's identer, UserID, Identer length, public key.
     *
     * @param rand_k random number k, 0 < k < n
     *
     * @param Pri_Da private key dA
     *
     * @param a	parameter <a>
     *
     * @param Xg x coordinate of point G
     *
     * @param Yg y coordinate of point G
     *
     * @param p parameter <p>
     *
     * @param n order of G
     *
     * @return Signature[0]:r
     *         Signature[1]:s
     */
	private BigInteger[] sign(BigInteger e, BigInteger rand_k, BigInteger Pri_Da
			, BigInteger Xg, BigInteger Yg, BigInteger a, BigInteger p, BigInteger n) {
		if (e.equals(null) || rand_k.equals(null) || Pri_Da.equals(null)
    			|| Xg.equals(null) || Yg.equals(null) 
    			|| a.equals(null) || p.equals(null) || n.equals(null))		
		{
			ErrCode.mSignatureLastError = ErrCode.SIG_BIG_PARAM_ERR;
			return null;
		}
    	
    	BigInteger[] resultRS = new BigInteger[2];    	
    	
    	// Computes kG. Only its x coordinate is used for r.
    	BigInteger[] resultXY = EccPoint.eccPointMul(Xg, Yg, rand_k, a, p);
    	BigInteger big_x1 = resultXY[0];
    	
    	//r
    	resultRS[0] = e.add(big_x1).mod(n);
    	// r = 0 and r + k = n are both rejected, and each needs a new k, not a failure.
    	BigInteger tmp1 = resultRS[0].add(rand_k).mod(n);
    	if(resultRS[0].equals(BigInteger.ZERO) || tmp1.equals(BigInteger.ZERO) )    		 		
    	{
    		IsReGenerateRand = true;
    		return null;
    	}

    	//s
    	tmp1 = Pri_Da.add(BigInteger.ONE);
    	// s = (1 + dA)^-1 * (k - r*dA) mod n. modInverse throws ArithmeticException when 1 + dA is
    	// 0 mod n.
    	BigInteger s_left = tmp1.modInverse(n);
    	
    	tmp1 = resultRS[0].multiply(Pri_Da);    	
    	// mod always returns a value in [0, n), so a negative k - r*dA wraps back into range.
    	BigInteger tmp2 = rand_k.add(tmp1.negate()).mod(n);
    	resultRS[1] = s_left.multiply(tmp2).mod(n);
    	
    	// s = 0 is also rejected and needs a new k.
    	if(resultRS[1].equals(BigInteger.ZERO))    	
    	{
    		IsReGenerateRand = true;
    		return null;
    	}
    	
    	return resultRS;
	}	
	
    /**
     * generate signature
     *
     * @param src   the message to be signed
     *
     * @param UserID user's identer
     *
     * @param priKey private key
     *
     * @param bytRandNumber random preferred
     *
     * @return r+s r(32bytes) + s(32bytes)
     */
    public byte[] sm2Sign(byte[] src, byte[] UserID, byte[] priKey, byte[] bytRandNumber) {
    	
    	if(src == null || UserID == null || priKey == null || priKey.length != 32)
    	{
    		ErrCode.mSignatureLastError = ErrCode.SIG_PARAM_ERR;
    		return null;
    	}
    	
    	BigInteger big_rand_k = BigInteger.ONE;
    	  
        BigInteger big_a = new BigInteger(Constants.SM2_A, 16);
    	
    	BigInteger big_n = new BigInteger(Constants.SM2_N, 16);
    	
    	BigInteger big_p = new BigInteger(Constants.SM2_P, 16);
    	
    	BigInteger big_Xg = new BigInteger(Constants.SM2_G_X, 16);
    	
    	BigInteger big_Yg = new BigInteger(Constants.SM2_G_Y, 16);
    	
    	// The private key must be exactly 32 bytes, as checked above.
    	BigInteger big_pri_Da = new BigInteger(Util.byteArrayToString(priKey, 0), 16);
    	
    	//calculate public key
    	BigInteger[] pubKeyXY = EccPoint.eccPointMul(big_Xg, big_Yg, big_pri_Da, big_a, big_p);
    	BigInteger big_Xa = pubKeyXY[0];
    	BigInteger big_Ya = pubKeyXY[1];
    	
    	//get ENTLA, IDA, a, b, xA, yA, E, M	
    	byte[] byt_e = null;
    	//Za is the hash value of UserID's length UserID curve parameters a, b, the x coordinate of the base point G and the y coordinate public key.
    	String strXa = big_Xa.toString(16);
    	// toString(16) drops leading zeros, so each coordinate is padded to 64 hex digits (32
    	// bytes). For example, an x whose top byte is 0x0a gives 63 digits and gets one "0" in
    	// front.
    	int lenXa = strXa.length();
		if (lenXa < 64) {
			for (int i = 0; i < 64 - lenXa; i++) {
				strXa = "0" + strXa;
			}
		}
		
    	String strYa = big_Ya.toString(16);
    	int lenYa = strYa.length();
		if (lenYa < 64) {
			for (int i = 0; i < 64 - lenYa; i++) {
				strYa = "0" + strYa;
			}
		}
		
		//if validate
    	byt_e = getE(UserID,
    	Constants.SM2_A, Constants.SM2_B, Constants.SM2_G_X,Constants.SM2_G_Y, 
    	Util.stringToByteArray(strXa), Util.stringToByteArray(strYa), src);    	
    	
    	if (byt_e==null) {
    		return null;
		}
    	
    	BigInteger big_e = new BigInteger(Util.byteArrayToString(byt_e, 0), 16);
    	
    	BigInteger[] signRS;
        // This loop repeats only when sign asks for a new k. A parameter error ends it with null.
        do {
        	// Without a caller-supplied value, k comes from 32 bytes made of eight SecureRandom
        	// ints.
        	if (bytRandNumber==null) {
        		int[] iRandom = new int[8];
            	for (int i = 0; i < 8; i++) {
            	    SecureRandom random = new SecureRandom();
            	    iRandom[i] = random.nextInt();
            	}

            	byte[] bytGenRand = new byte[32];
            	for (int i = 0; i < 8; i++) {
            	    System.arraycopy(Util.int2ByteArray(iRandom[i], 4), 0, bytGenRand, i*4, 4);
            	}
            	big_rand_k = new BigInteger(Util.byteArrayToString(bytGenRand, 0), 16);
            	// (k - n) mod n equals k mod n, which brings a 256-bit value into [0, n).
            	big_rand_k = big_rand_k.add(big_n.negate()).mod(big_n);
        	}
        	else
        	{
        		big_rand_k = new BigInteger(Util.byteArrayToString(bytRandNumber, 0), 16);
            	big_rand_k = big_rand_k.add(big_n.negate()).mod(big_n);
        	}
        	signRS = sign(big_e, big_rand_k, big_pri_Da, big_Xg, big_Yg, big_a, big_p, big_n);        	
        	//if validate
        	if (signRS==null && !IsReGenerateRand) {
        		return null;
			}
        	
        } while (signRS==null && IsReGenerateRand);
        
        // The output is r then s, each 32 bytes big-endian and left-padded with zeros.
        byte[] signature = new byte[64];
        
		//r
    	String strR = signRS[0].toString(16);
    	int lenR = strR.length();
		if (lenR < 64) {
			for (int i = 0; i < 64 - lenR; i++) {
				strR = "0" + strR;
			}
		}
		
		System.arraycopy(Util.stringToByteArray(strR), 0, signature, 0, 32);
		
		//s
    	String strS = signRS[1].toString(16);
    	int lenS = strS.length();
		if (lenS < 64) {
			for (int i = 0; i < 64 - lenS; i++) {
				strS = "0" + strS;
			}
		}	    
	    System.arraycopy(Util.stringToByteArray(strS), 0, signature, 32, 32);
    	
        return signature;
    }
    
    /**
     * verify the signature
     *
     * @param PublicKeySm2 public key
     *
     * @param signature r+s 64bytes
     *
     * @param src   the signed message
     *
     * @return 0 means true
     */
    public int verifySm2SignatureByPubKey(byte[] PublicKeySm2, byte[] signature, byte[] src) {
    	// Uses Constants.UserID in the platform default charset. Verification succeeds only if
    	// these bytes equal the ID bytes used when signing.
    	return verifySm2SignatureByPubKey(PublicKeySm2, signature, src, Constants.UserID.getBytes());
    }
    
    /**
     * verify the signature made with the user's identer UserID
     *
     * @param UserID user's identer, as given to sm2Sign
     *
     * @return 0 means true
     */
    public int verifySm2SignatureByPubKey(byte[] PublicKeySm2, byte[] signature, byte[] src, byte[] UserID) {
    	// The public key is X||Y, 32 bytes each, with no point-format prefix.
    	if (PublicKeySm2 == null 
    			|| PublicKeySm2.length != 64 
    			|| signature == null
    			|| signature.length != 64 || src == null) 
		{	
    		ErrCode.mSignatureLastError = ErrCode.SIG_PARAM_ERR;
			return ErrCode.SIG_PARAM_ERR;
		}
    	
    	byte[] pubKey_X = new byte[32];
        byte[] pubKey_Y = new byte[32];
        System.arraycopy(PublicKeySm2, 0, pubKey_X, 0, 32);
        System.arraycopy(PublicKeySm2, 32, pubKey_Y, 0, 32);

        BigInteger Xa = new BigInteger(Util.byteArrayToString(pubKey_X, 0), 16);
        BigInteger Ya = new BigInteger(Util.byteArrayToString(pubKey_Y, 0), 16);
        
        byte[] signature_r = new byte[32];
        byte[] signature_s = new byte[32];
        System.arraycopy(signature, 0, signature_r, 0, 32);
        System.arraycopy(signature, 32, signature_s, 0, 32);

        BigInteger r = new BigInteger(Util.byteArrayToString(signature_r, 0), 16);
        BigInteger s = new BigInteger(Util.byteArrayToString(signature_s, 0), 16);

        BigInteger Xg = new BigInteger(Constants.SM2_G_X, 16);
        BigInteger Yg = new BigInteger(Constants.SM2_G_Y, 16);
        BigInteger a = new BigInteger(Constants.SM2_A, 16);
        BigInteger p = new BigInteger(Constants.SM2_P, 16);
        BigInteger n = new BigInteger(Constants.SM2_N, 16);
        
        // Za is recomputed from the given public key, so a different key gives a different e and
        // fails verification.
        byte[] bytE = getE(UserID,             	
           	Constants.SM2_A, Constants.SM2_B, Constants.SM2_G_X,Constants.SM2_G_Y,                 
           	pubKey_X, pubKey_Y, src);       

        if (bytE==null) {
			// getE has already set the last error.
			return ErrCode.GetSignatureLastError();
		}
        
        BigInteger E = new BigInteger(Util.byteArrayToString(bytE, 0), 16);
    	
		return verify(r, s, E, Xa, Ya, Xg, Yg, a, p, n);
    }
    
    /**
     * get the hash value e
     *
     * @param UserID user's identer
     *
     * @param a
     *
     * @param b
     *
     * @param Xg
     *
     * @param Yg
     *
     * @param Xa public key x coordinate
     *
     * @param Ya public key y coordinate
     *
     * @param M message
     *
     * @return
     */
    public byte[] getE(byte[] UserID, String a, String b, String Xg, String Yg, byte[] Xa, byte[] Ya, byte[] M) {
        // UserID is checked only for null, so an empty ID is accepted and gives ENTL = 0.
        if (UserID == null || a == null || "".equals(a) || b == null
            || "".equals(b) || Xg == null || "".equals(Xg) || Yg == null
            || "".equals(Yg) || Xa == null || Ya == null || M == null) {
        	ErrCode.mSignatureLastError = ErrCode.SIG_GET_E_PARAM_ERR;
            return null;
        }

        //entl 2 bytes
        byte[] ENTLa = Util.int2ByteArray(UserID.length * 8, 2);
        String str_ENTLa = Util.byteArrayToString(ENTLa, 0);
        String str_IDa = Util.byteArrayToString(UserID, 0);
        //x,y coordinate
        String str_Xa = Util.byteArrayToString(Xa, 0);
        String str_Ya = Util.byteArrayToString(Ya, 0);
        String str_M = Util.byteArrayToString(M, 0);

        //Za
        String strZa = str_ENTLa + str_IDa + a + b + Xg + Yg + str_Xa + str_Ya;
        byte[] bytZa = SM3Hash.getHashValue(Util.stringToByteArray(strZa));  
        
	    if (bytZa==null) {
	    	ErrCode.mSignatureLastError = ErrCode.SIG_GET_E_HASH_ZA_ERR; 
	    	return null;
		}
	  
        String str_Za = Util.byteArrayToString(bytZa, 0);
        // e = SM3(Za || M).
        String str_ZaAndM = str_Za + str_M;

        byte[] byt_E = SM3Hash.getHashValue(Util.stringToByteArray(str_ZaAndM));

	    if (byt_E==null) {
	    	ErrCode.mSignatureLastError = ErrCode.SIG_GET_E_HASH_E_ERR;
	    	return null;
		}

        return byt_E;
    }
    
    /**
     * get Za
     *
     * @param UserID user's identer
     *
     * @param a
     *
     * @param b
     *
     * @param Xg
     *
     * @param Yg
     *
     * @param Xa public key x coordinate
     *
     * @param Ya public key y coordinate
     *
     * @return
     */
    @SuppressWarnings("unused")
	private String getZa(byte[] UserID, String a, String b, String Xg, String Yg, byte[] Xa, byte[] Ya) {
        byte[] ENTLa = Util.int2ByteArray(UserID.length * 8, 2);

        String str_ENTLa = Util.byteArrayToString(ENTLa, 0);

        String str_IDa = Util.byteArrayToString(UserID, 0);

        String str_Xa = Util.byteArrayToString(Xa, 0);
        String str_Ya = Util.byteArrayToString(Ya, 0);

        String str_srcZa = str_ENTLa + str_IDa + a + b + Xg + Yg + str_Xa + str_Ya;

        byte[] byt_srcZa = Util.stringToByteArray(str_srcZa);

      byte[] bytZa = SM3Hash.getHashValue(byt_srcZa);

		if (bytZa==null) {
	     	ErrCode.mSignatureLastError = ErrCode.SIG_GET_E_HASH_ZA_ERR;
	     	return null;
		}

		String strZa = Util.byteArrayToString(bytZa, 0);
        return strZa;
    }
    
    /**
     * verify signature
     *
     * @param r
     *
     * @param s
     *
     * @param e
     *
     * @param Xa public key x coordinate
     *
     * @param Ya public key y coordinate
     *
     * @param Xg
     *
     * @param Yg
     *
     * @param a
     *
     * @param p
     *
     * @param n
     *
     * @return return 0 means true, else false and the error code
     */
	private int verify(BigInteger r, BigInteger s, BigInteger e, BigInteger Xa, BigInteger Ya
			, BigInteger Xg, BigInteger Yg, BigInteger a, BigInteger p, BigInteger n) {
		if (r.equals(null) || s.equals(null) || e.equals(null)
    			|| Xa.equals(null) || Ya.equals(null)
    			|| Xg.equals(null) || Yg.equals(null) 
    			|| a.equals(null) || p.equals(null) || n.equals(null))
		{
			ErrCode.mSignatureLastError = ErrCode.SIG_BIG_PARAM_ERR; 
			return ErrCode.SIG_BIG_PARAM_ERR;
		}		
			
		// r and s must each lie in [1, n-1].
		if(r.compareTo(BigInteger.ONE)<0   
			|| r.compareTo(n.add(BigInteger.ONE.negate()))>0)		
	    {
	    	ErrCode.mSignatureLastError = ErrCode.SIG_R_OUTBOUND_ERR; 
	    	return ErrCode.SIG_R_OUTBOUND_ERR;
	    }
		
	    if(s.compareTo(BigInteger.ONE)<0
	    	|| s.compareTo(n.add(BigInteger.ONE.negate()))>0)
	    {
	    	ErrCode.mSignatureLastError = ErrCode.SIG_S_OUTBOUND_ERR; 
	    	return ErrCode.SIG_S_OUTBOUND_ERR;
	    }	    	    
	    
	    // t = (r + s) mod n. t = 0 is rejected before any point multiplication.
	    BigInteger t = r.add(s).mod(n);
	    if(t.equals(BigInteger.ZERO))
	    {
	    	ErrCode.mSignatureLastError = ErrCode.SIG_T_ZERO_ERR; 
	    	return ErrCode.SIG_T_ZERO_ERR;
	    }
	    else
	    {
	    	// (x1, y1) = sG + tPA, and the signature holds only if (e + x1) mod n equals r.
	    	BigInteger[] XY1 = EccPoint.eccPointMul(Xg, Yg, s, a, p);	    	
	    	BigInteger[] XY2 = EccPoint.eccPointMul(Xa, Ya, t, a, p);	    	
	    	BigInteger[] XY = EccPoint.eccPointAdd(XY1[0], XY1[1], XY2[0], XY2[1], a, p);	    	
	    	BigInteger R = e.add(XY[0]).mod(n);	    	
	    	if(!R.equals(r))
	    	{
	    		ErrCode.mSignatureLastError = ErrCode.SIG_R_r_DIFFERENT_ERR; 
	    		return ErrCode.SIG_R_r_DIFFERENT_ERR;
	    	}	    	
	    }	    	
				
		return ErrCode.SUCCESS;
    }
}
