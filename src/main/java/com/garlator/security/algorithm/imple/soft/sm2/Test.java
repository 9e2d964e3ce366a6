/*
 * Runs one pass of SM2 key generation, signing, verification, encryption and decryption. Each step
 * prints its result, or the matching ErrCode last-error value when the step returns null.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.io.UnsupportedEncodingException;

/**
 * test SM2 encryption、decryption、sign、verify
 */
public class Test {
	public static void main(String[] args) throws UnsupportedEncodingException,
       Exception {
		
	   KeyPairExt keyPair = new KeyPairExt();

	   // The loop runs once. A fresh Signature is made on each pass because its IsReGenerateRand
	   // flag stays set after a signing that had to retry.
	   for (int j = 0; j < 1; j++) {
		   Signature signature = new Signature();
		   byte[] bytKeyPairRand = Randoms.getRandom();
		   byte[] pubKey = keyPair.genSM2KeyPair(bytKeyPairRand);
           //if not null means generated
		   if (pubKey != null) {
        	   System.out.println("PubKey data:");
        	   // Prints each byte as 0x and two uppercase hex digits, breaking the line after
        	   // every eighth byte.
        	   for (int i = 0; i < pubKey.length; i++) {
        		   System.out.print("0x");
        		   System.out.printf("%02X, ", (pubKey[i] & 0xFF));
        		   if ((i + 1) %8 == 0) {
        			   System.out.println("");
        		   }
        	   }
           } else {
        	   System.out.println("GenKeyPair Last Error:" + ErrCode.GetKeyPairLastError());
           }
           //get private key
           byte[] priKey = keyPair.getPrivateKey();
           
           System.out.println("PriKey data:");
           for (int i = 0; i < priKey.length; i++) {
        	   System.out.print("0x");
        	   System.out.printf("%02X, ", (priKey[i] & 0xFF));
        	   if ((i + 1) %8 == 0) {
        		   System.out.println("");
        	   }
           }
           
           //sign && verify
           String srcData = "这是个测试！thisistest!@#$%^&*()<>~????";
           
           byte[] bytSignRand = Randoms.getRandom();
           // Both the message and the user ID are passed as GB2312 bytes. A null result leaves the
           // reason in ErrCode's signature last-error value.
           byte[] signedData = signature.sm2Sign(srcData.getBytes("GB2312"), Constants.UserID.getBytes("GB2312"), priKey, bytSignRand);
           
           //if not null means signed
           if (signedData == null) {
               System.out.println("Sm2Sign Last Error:" + ErrCode.GetSignatureLastError());
           } else {
        	   System.out.println("Sm2SignData:" + Base64.encodeToString(signedData));
           }
           
           // The three-argument overload verifies against Constants.UserID.getBytes() in the
           // default charset. A result of 0 means the signature matched. A null or non-64-byte
           // pubKey or signedData returns SIG_PARAM_ERR.
           int iVerifyResult = signature.verifySm2SignatureByPubKey(pubKey, signedData, srcData.getBytes("GB2312"));
           
           System.out.println("End Verify Result:" + iVerifyResult);
           
           String strEncSrc = "ab";
           //encrypt
           byte[] bytCryptRand = Randoms.getRandom();
           // Encrypts the default-charset bytes of "ab" with the public key and fresh random
           // bytes. The decryption below uses the private key of the same pair and prints the
           // output as a default-charset String.
           byte[] bytEncDst = Cryption.sm2Encrypt(strEncSrc.getBytes(), pubKey, bytCryptRand);
           
           if (bytEncDst == null) {
               System.out.println("SM2Encrypt Last Error:" + ErrCode.GetCryptionLastError());
           } else {
        	   System.out.println("SM2 encrypted data:" + Base64.encodeToString(bytEncDst));
           }
           
           //decrypt
           byte[] bytDecDst = Cryption.sm2Decrypt(bytEncDst, priKey);
           
           if (bytDecDst == null) {
        	   System.out.println("SM2Decrypt Last Error:" + ErrCode.GetCryptionLastError());
           } else {
        	   System.out.println("SM2 decrypted data:" + new String(bytDecDst));
           }
       }
   }
}
