/*
 * Converts SM2 signatures between the raw 64-byte form (r then s, each 32 big-endian bytes) and a
 * DER SEQUENCE of two INTEGERs. The encoders build each INTEGER by hand as tag 0x02, a one-byte
 * length and the value bytes, then wrap the pair under tag 0x30. The decoder parses the DER
 * through SM2Signature and pads each INTEGER back to 32 bytes.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.util.BigIntegers;

public class SM2SignatureDer { 

	//Signature to SM2Signature(DER)
	//32bytes-r+32bytes-s to a signature of at most 72 bytes
	public static byte[] sm2SignatureDerEncode(byte[] signature_RS) {
		byte[] byte_r = new byte[32];
		byte[] byte_s = new byte[32];
		System.arraycopy(signature_RS, 0, byte_r, 0, 32);
        System.arraycopy(signature_RS, 32, byte_s, 0, 32);
        //DER integers drop leading zero bytes, then take one back where the top bit is set
        byte_r = BigIntegers.asUnsignedByteArray(new BigInteger(1, byte_r));
        byte_s = BigIntegers.asUnsignedByteArray(new BigInteger(1, byte_s));
        
        int inttr;
        int intts;
        // Example: r = 8A.. (32 bytes, top bit set) gives inttr = 35, encoded as 02 21 00 and then
        // 32 bytes. s = 00 5F.. shrinks to 31 bytes and gives intts = 33, encoded as 02 1F and
        // then 31 bytes.
        if(byte_r[0]<0)
        	inttr = byte_r.length + 3;
        else
        	inttr = byte_r.length + 2;
        if(byte_s[0]<0)
        	intts = byte_s.length + 3;
        else
        	intts = byte_s.length + 2;
        
        byte[] byte_Der_r = new byte[inttr];
		byte[] byte_Der_s = new byte[intts];
		// The two extra bytes hold the SEQUENCE tag and length. The largest content is 35 + 35 =
		// 70 bytes, so the length always fits the single byte written below.
		byte[] byte_Der_SM2Signature = new byte[inttr+intts+2];
		
		if(byte_r[0]<0){
			byte_Der_r[0] = 0x02;
			byte_Der_r[1] = (byte)(byte_r.length + 1);
			byte_Der_r[2] = 0x00;
			 for (int i = 0; i<byte_r.length; i++){
				 byte_Der_r[i+3] = byte_r[i];
			 }
		}else{
			byte_Der_r[0] = 0x02;
			byte_Der_r[1] = (byte)byte_r.length;
			 for (int i = 0; i<byte_r.length; i++){
				 byte_Der_r[i+2] = byte_r[i];
			 }
		}
		
		if(byte_s[0]<0){
			byte_Der_s[0] = 0x02;
			byte_Der_s[1] = (byte)(byte_s.length + 1);
			byte_Der_s[2] = 0x00;
			 for (int i = 0; i<byte_s.length; i++){
				 byte_Der_s[i+3] = byte_s[i];
			 }
		}else{
			byte_Der_s[0] = 0x02;
			byte_Der_s[1] = (byte)byte_s.length;
			 for (int i = 0; i<byte_s.length; i++){
				 byte_Der_s[i+2] = byte_s[i];
			 }
		}
		
		// With the example above this is 35 + 33 = 68 (0x44), and the whole array is 70 bytes.
		byte_Der_SM2Signature[1] = (byte)(inttr + intts);
		
		byte_Der_SM2Signature[0] = 0x30;
		
		System.arraycopy(byte_Der_r, 0, byte_Der_SM2Signature, 2, byte_Der_r.length);
		System.arraycopy(byte_Der_s, 0, byte_Der_SM2Signature, 2 + byte_Der_r.length, byte_Der_s.length);
		
		return byte_Der_SM2Signature;
	}
	
	//Signature到SM2Signature(DER编码方式)
	//r+s到至多72字节的签名
	public static byte[] sm2SignatureDerEncode(BigInteger r, BigInteger s) {
	    // toByteArray already adds a leading 0x00 when a positive value's top bit is set, so this
	    // version needs no separate padding branch and writes the array length as is.
	    byte[] byte_r = r.toByteArray();
	    byte[] byte_s = s.toByteArray();
		int intr = byte_r.length + 2;
		int ints = byte_s.length + 2;
		byte[] byte_Der_r = new byte[intr];
		byte[] byte_Der_s = new byte[ints];
		byte[] byte_Der_SM2Signature = new byte[intr+ints + 2];
		
		byte_Der_r[1] = (byte)byte_r.length;
		byte_Der_r[0] = 0x02;
		 for (int i = 0; i<byte_r.length; i++){
			 byte_Der_r[i+2] = byte_r[i];
		 }
		
		byte_Der_s[1] = (byte)byte_s.length;
		byte_Der_s[0] = 0x02;
		 for (int i = 0; i<byte_s.length; i++){
			 byte_Der_s[i+2] = byte_s[i];
		 }
		 byte_Der_SM2Signature[0] = (byte)0x30;
		 byte_Der_SM2Signature[1] = (byte)(intr + ints);
		 for (int i = 0; i<byte_Der_r.length; i++){
			 byte_Der_SM2Signature[i+2] = byte_Der_r[i];
		 }
		 for (int i = 0; i<byte_Der_s.length; i++){
			 byte_Der_SM2Signature[i+byte_Der_r.length+2] = byte_Der_s[i];
		 }
		 return byte_Der_SM2Signature;
	}
	
	//SM2Signature(DER编码方式)到Signature转换
	//至多72字节的签名到32字节-r+32字节-s
	public static byte[] sm2SignatureDerDecode(byte[] derSig)
	{
		byte[] Signature_RS = new byte[64];
	    
		SM2Signature sm2Signature = SM2Signature.getInstance(derSig);
		
		//get byte r
		byte[] r = getByteFromInteger(sm2Signature.getR());
		
		byte[] s = getByteFromInteger(sm2Signature.getS());
		
		// A null from either half, which comes from an IOException while re-encoding, makes the
		// whole result null.
		if(r == null || s == null){
			Signature_RS = null;
		}else{
			System.arraycopy(r, 0, Signature_RS, 0, 32);
			System.arraycopy(s, 0, Signature_RS, 32, 32);		
		}
        return Signature_RS;
	}
	
	/**
	 * Re-encodes the INTEGER as DER, strips the tag and length bytes, and right-aligns the value
	 * in 32 bytes.
	 */
	private static byte[] getByteFromInteger(ASN1Integer asn1Integer) {
		byte[] result =new byte[32];
		try {
			byte[] bb=asn1Integer.getEncoded();
			// A 33-byte encoding holds 31 value bytes, which are copied to offset 1 so the first
			// byte stays zero. At 34 bytes the value is a plain 32 bytes. At 35 bytes the 0x00
			// sign byte sits at index 2 and is skipped.
			if (bb.length<=33) {
				System.arraycopy(bb, 2, result, 34-bb.length, bb.length-2);
			}else if (bb.length==34) {
				System.arraycopy(bb, 2, result, 0, 32);
			}else if (bb.length==35) {
				System.arraycopy(bb, 3, result, 0, 32);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
