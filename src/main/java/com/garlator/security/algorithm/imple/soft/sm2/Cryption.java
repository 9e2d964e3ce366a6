/*
 * Implements SM2 public-key encryption and decryption with BigInteger arithmetic. sm2Encrypt
 * derives curve points from a random scalar, masks the plaintext with a key stream and adds an SM3
 * check value; sm2Decrypt rebuilds the same shared point from the private key, unmasks the data
 * and verifies that check value. Both use EccPoint for point multiplication, SM3Hash for hashing
 * and the private KDFwithSm3 for the key stream. Every failure returns null after a code has been
 * stored in the shared static ErrCode.mCryptionLastError, so callers should read that field right
 * after a null result.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class Cryption {
    /**
     * @brief SM2算法加密
     * 
     * @param bytPlainData
     *            ：原文
     * @param bytPubKeyXY
     *            ：公钥
     * @param bytRandNumber
     *            ：随机数(内部随机产生请传入null)
     * 
     * @return ：加密后的输出数据，输出数据为原文的长度加97(1+32+32+32)，失败输出为null
     */
    public static byte[] sm2Encrypt(byte[] bytPlainData, byte[] bytPubKeyXY,
            byte[] bytRandNumber) {
        // The public key must be X followed by Y, 32 bytes each. An empty plaintext passes this
        // check but later fails in KDFwithSm3, which rejects a zero length.
        if ((null == bytPlainData) || (null == bytPubKeyXY)
                || (64 != bytPubKeyXY.length)) {
            ErrCode.mCryptionLastError = ErrCode.CRY_PARAM_ERR;
            return null;
        }

        byte tmpX2Buff[] = null;
        byte tmpY2Buff[] = null;
        byte ptmp[] = null;
        byte pout[] = null;
        byte C1_buf[] = null;
        byte C2_buf[] = null;
        byte C3_buf[] = null;
        byte tmpBuffx[] = null;
        byte tmpBuffy[] = null;

        BigInteger big_rand_k = BigInteger.ONE;

        byte bytXB[] = new byte[32];
        byte bytYB[] = new byte[32];

        System.arraycopy(bytPubKeyXY, 0, bytXB, 0, 32);
        System.arraycopy(bytPubKeyXY, 32, bytYB, 0, 32);

        int iter = 0;

        // Curve parameters are parsed from hex constants on every call. Only a and p feed the
        // point multiplications, while n bounds the scalar k.
        BigInteger big_a = new BigInteger(Constants.SM2_A, 16);
        BigInteger big_n = new BigInteger(Constants.SM2_N, 16);
        BigInteger big_p = new BigInteger(Constants.SM2_P, 16);

        BigInteger big_Xg = new BigInteger(Constants.SM2_G_X, 16);
        BigInteger big_Yg = new BigInteger(Constants.SM2_G_Y, 16);

        // Each pass picks k, computes C1=[k]G and [k]PB, and derives the key stream. The loop
        // repeats only when that stream is all zero bytes, which is tested at the loop end. With a
        // caller-supplied bytRandNumber, the same k is used on every pass.
        do {
            /* 产生随机数k=rand------------begin----------------------- */
            if (null == bytRandNumber) {
                // Eight random ints of 4 bytes each fill a 32-byte buffer. The buffer is turned
                // into text and parsed in radix 16 as a non-negative integer.
                int iRandom[] = new int[8];
                for (int i = 0; i < 8; i++) {
                    Random random = new SecureRandom();
                    iRandom[i] = random.nextInt();
                }

                byte[] bytGenRand = new byte[32];
                for (int i = 0; i < 8; i++) {
                    System.arraycopy(Util.int2ByteArray(iRandom[i], 4), 0,
                            bytGenRand, i * 4, 4);
                }
                big_rand_k = new BigInteger(Util.byteArrayToString(bytGenRand,
                        0), 16);
                // (k - n) mod n equals k mod n, which puts k into 0..n-1. For example, with n=7
                // and k=10, (10-7) mod 7 = 3, which is the same as 10 mod 7.
                big_rand_k = (big_rand_k.add(big_n.negate())).mod(big_n);
            } else {
                // A supplied random number is parsed and reduced into 0..n-1 in the same way.
                big_rand_k = new BigInteger(Util.byteArrayToString(
                        bytRandNumber, 0), 16);
                big_rand_k = (big_rand_k.add(big_n.negate())).mod(big_n);
            }
            /* 产生随机数k-------------------------------end----------- */

            BigInteger big_XB = new BigInteger(Util
                    .byteArrayToString(bytXB, 0), 16);
            BigInteger big_YB = new BigInteger(Util
                    .byteArrayToString(bytYB, 0), 16);

            /* 计算C1=[k]G=(x1,y1)-------------begin--------- */
            BigInteger big_x1y1[] = EccPoint.eccPointMul(big_Xg, big_Yg,
                    big_rand_k, big_a, big_p);
            // A null result from EccPoint counts as a failed multiplication and ends encryption.
            if (null == big_x1y1) {
                ErrCode.mCryptionLastError = ErrCode.CRY_POINT_MUL_ERR;
                return null;
            }

            BigInteger big_x1 = big_x1y1[0];
            BigInteger big_y1 = big_x1y1[1];

            // toString(16) drops leading zeros, so each coordinate is left-padded to 64 hex digits
            // before conversion to bytes. A coordinate that prints as 62 digits gets two '0'
            // characters, which keeps C1 at the fixed offsets sm2Decrypt reads.
            String strTmpBuffx = big_x1.toString(16);
            if (strTmpBuffx.length() < 64) {
                for (int i = strTmpBuffx.length(); i < 64; i++) {
                    strTmpBuffx = '0' + strTmpBuffx;
                }
            }
            String strTmpBuffy = big_y1.toString(16);
            if (strTmpBuffy.length() < 64) {
                for (int i = strTmpBuffy.length(); i < 64; i++) {
                    strTmpBuffy = '0' + strTmpBuffy;
                }
            }

            tmpBuffx = Util.stringToByteArray(strTmpBuffx);
            tmpBuffy = Util.stringToByteArray(strTmpBuffy);

            C1_buf = new byte[1 + tmpBuffx.length + tmpBuffy.length];
            // The leading byte 4 marks an uncompressed point; sm2Decrypt skips it and takes the
            // coordinates from offset 1.
            C1_buf[0] = 4;
            System.arraycopy(tmpBuffx, 0, C1_buf, 1, tmpBuffx.length);
            System.arraycopy(tmpBuffy, 0, C1_buf, 1 + tmpBuffx.length,
                    tmpBuffy.length);

            /* 计算[k]Pb=(x2,y2) */
            BigInteger big_x2y2[] = EccPoint.eccPointMul(big_XB, big_YB,
                    big_rand_k, big_a, big_p);
            if (null == big_x2y2) {
                ErrCode.mCryptionLastError = ErrCode.CRY_POINT_MUL_ERR;
                return null;
            }

            BigInteger big_x2 = big_x2y2[0];
            BigInteger big_y2 = big_x2y2[1];

            // These coordinates of [k]PB, padded like C1's, form x2||y2, which feeds both the KDF
            // and the C3 hash. sm2Decrypt reaches the same point as [d]C1 and must pad it the same
            // way.
            String strTmpX2Buff = big_x2.toString(16);
            String strTmpY2Buff = big_y2.toString(16);

            if (strTmpX2Buff.length() < 64) {
                for (int i = strTmpX2Buff.length(); i < 64; i++) {
                    strTmpX2Buff = "0" + strTmpX2Buff;
                }
            }
            if (strTmpY2Buff.length() < 64) {
                for (int i = strTmpY2Buff.length(); i < 64; i++) {
                    strTmpY2Buff = "0" + strTmpY2Buff;
                }
            }

            tmpX2Buff = Util.stringToByteArray(strTmpX2Buff);
            tmpY2Buff = Util.stringToByteArray(strTmpY2Buff);

            /* 计算t=KDF(x2||y2,klen)，如果t为全0比特串，返回1 ----begin------------ */
            ptmp = new byte[tmpX2Buff.length + tmpY2Buff.length];
            System.arraycopy(tmpX2Buff, 0, ptmp, 0, tmpX2Buff.length);
            System.arraycopy(tmpY2Buff, 0, ptmp, tmpX2Buff.length,
                    tmpY2Buff.length);

            // The key stream is exactly as long as the plaintext. When KDFwithSm3 fails it has
            // already stored its own error code, so none is set here.
            pout = KDFwithSm3(ptmp, bytPlainData.length);
            if (null == pout) {
                return null;
            }

            // iter reaches the plaintext length only when every stream byte is zero, and that is
            // the condition the do-while tests.
            for (iter = 0; iter < bytPlainData.length; iter++) {
                if (pout[iter] != 0) {
                    break;
                }
            }
            /* 计算t=KDF(x2||y2,klen)，如果t为全0比特串，返回1 ---------------end--------- */
            /* 回到do" 重新产生随机数 */
        } while (iter == bytPlainData.length);

        /* 计算c2=m^t----------------------------begin---------------- */
        C2_buf = new byte[bytPlainData.length];
        // C2 is the plaintext XORed byte by byte with the key stream, so its length equals the
        // plaintext's.
        for (iter = 0; iter < bytPlainData.length; iter++) {
            C2_buf[iter] = (byte) (bytPlainData[iter] ^ pout[iter]);
        }
        /* 计算c2=m^t------------------------------end--------------- */
        ptmp = new byte[bytPlainData.length + tmpX2Buff.length
                + tmpY2Buff.length];

        // C3 hashes x2, then the plaintext, then y2, in that order. sm2Decrypt rebuilds the same
        // buffer to check it.
        System.arraycopy(tmpX2Buff, 0, ptmp, 0, tmpX2Buff.length);
        System.arraycopy(bytPlainData, 0, ptmp, tmpX2Buff.length,
                bytPlainData.length);
        System.arraycopy(tmpY2Buff, 0, ptmp, tmpX2Buff.length
                + bytPlainData.length, tmpY2Buff.length);

        C3_buf = SM3Hash.getHashValue(ptmp);
        if (null == C3_buf) {
            ErrCode.mCryptionLastError = ErrCode.CRY_C3_HASH_ERR;
            return null;
        }

        // The output order is C1, then C3, then C2, because sm2Decrypt reads C3 at offset 65 and
        // C2 from offset 97. A 10-byte plaintext yields 65+32+10 = 107 bytes.
        byte[] C_buf = new byte[C1_buf.length + C2_buf.length + C3_buf.length];
        System.arraycopy(C1_buf, 0, C_buf, 0, C1_buf.length);
        System.arraycopy(C3_buf, 0, C_buf, C1_buf.length, C3_buf.length);
        System.arraycopy(C2_buf, 0, C_buf, C1_buf.length + C3_buf.length,
                C2_buf.length);

        return C_buf;
    }

    /**
     * @brief SM2算法解密
     * 
     * @param bytInputData
     *            ：密文
     * @param bytPridA
     *            ：私钥
     * 
     * @return 解密后的结果
     */
    public static byte[] sm2Decrypt(byte[] bytInputData, byte[] bytPridA) {
        // At least 98 bytes are needed: 65 for C1, 32 for C3 and at least one byte of C2. The
        // private key must be exactly 32 bytes.
        if ((null == bytInputData) || (bytInputData.length < 98)
                || (null == bytPridA) || (32 != bytPridA.length)) {

            ErrCode.mCryptionLastError = ErrCode.CRY_PARAM_ERR;
            return null;
        }

        // C2 is everything after the 97-byte prefix, so a 107-byte input gives a C2 length of 10.
        int C2Len = bytInputData.length - 65 - 32;

        int iter = 0;

        byte C3[] = new byte[32];

        System.arraycopy(bytInputData, 65, C3, 0, 32);

        BigInteger big_a = new BigInteger(Constants.SM2_A, 16);
        BigInteger big_p = new BigInteger(Constants.SM2_P, 16);

        byte C2[] = new byte[C2Len];
        byte C1[] = new byte[64];

        System.arraycopy(bytInputData, 1, C1, 0, 64);

        // C1 must lie on the curve before it is multiplied by the private key; an off-curve point
        // ends decryption.
        boolean IsC1OnCurve = EccPoint.isXYOnSM2Curve(C1);
        if (!IsC1OnCurve) {
            ErrCode.mCryptionLastError = ErrCode.CRY_POINT_NOT_ON_CURVE_ERR;
            return null;
        }

        // The private key is turned into text and parsed in radix 16 as a non-negative scalar d.
        BigInteger big_pri_dA = new BigInteger(Util.byteArrayToString(
                bytPridA, 0), 16);

        byte bytx1[] = new byte[32];
        byte byty1[] = new byte[32];

        System.arraycopy(C1, 0, bytx1, 0, 32);
        System.arraycopy(C1, 32, byty1, 0, 32);

        BigInteger big_x1 = new BigInteger(Util.byteArrayToString(bytx1, 0),
                16);
        BigInteger big_y1 = new BigInteger(Util.byteArrayToString(byty1, 0),
                16);

        /* 计算[dB]C1=(x1,y1)=[d]C1=(x2,y2)----------------------begin---- */
        BigInteger big_x2y2[] = EccPoint.eccPointMul(big_x1, big_y1,
                big_pri_dA, big_a, big_p);
        if (null == big_x2y2) {
            ErrCode.mCryptionLastError = ErrCode.CRY_POINT_MUL_ERR;
            return null;
        }

        BigInteger big_x2 = big_x2y2[0];
        BigInteger big_y2 = big_x2y2[1];

        // As in sm2Encrypt, both coordinates are left-padded to 64 hex digits so that x2||y2
        // matches the bytes the sender fed to the KDF. Without this, a coordinate with a leading
        // zero byte would shift the KDF input and decryption would fail.
        String strTmpX2Buff = big_x2.toString(16);
        String strTmpY2Buff = big_y2.toString(16);

        if (strTmpX2Buff.length() < 64) {
            for (int i = strTmpX2Buff.length(); i < 64; i++) {
                strTmpX2Buff = "0" + strTmpX2Buff;
            }
        }
        if (strTmpY2Buff.length() < 64) {
            for (int i = strTmpY2Buff.length(); i < 64; i++) {
                strTmpY2Buff = "0" + strTmpY2Buff;
            }
        }

        byte tmpX2Buff[] = Util.stringToByteArray(strTmpX2Buff);
        byte tmpY2Buff[] = Util.stringToByteArray(strTmpY2Buff);
        byte ptmp[] = new byte[tmpX2Buff.length + tmpY2Buff.length];

        System.arraycopy(tmpX2Buff, 0, ptmp, 0, tmpX2Buff.length);
        System.arraycopy(tmpY2Buff, 0, ptmp, tmpX2Buff.length,
                tmpY2Buff.length);
        /* 计算[dB]C1=(x1,y1)=[d]C1=(x2,y2)---------------------end------- */

        /* t=KDF(x2||y2,klen)--------------start---------- */
        byte pout[] = KDFwithSm3(ptmp, C2Len);
        // The key stream is as long as C2. When KDFwithSm3 returns null, it has already stored its
        // own error code.
        if (null == pout) {
            return null;
        }
        /* t=KDF(x2||y2,klen)--------------end------------ */
        /* if t为全零比特串，报错，退出------------------------------- */
        for (iter = 0; iter < C2Len; iter++) {
            if (pout[iter] != 0) {
                break;
            }
        }

        // An all-zero key stream is rejected, because sm2Encrypt would have drawn a new k rather
        // than emit data masked by such a stream.
        if (C2Len == iter) {
            ErrCode.mCryptionLastError = ErrCode.CRY_DECRYPT_FAILED_ERR;
            return null;
        }

        /* 计算m'=C2^t---------------------------begin------------ */
        for (iter = 0; iter < C2Len; iter++) {
            // C2 bytes start at offset 97, after C1 and C3. The recovered plaintext is written
            // into the C2 array, which is what the method returns.
            C2[iter] = (byte) (pout[iter] ^ bytInputData[97 + iter]);
        }
        /* 计算m'=C2^t---------------------------end-------------- */

        ptmp = new byte[C2Len + tmpX2Buff.length + tmpY2Buff.length];
        System.arraycopy(tmpX2Buff, 0, ptmp, 0, tmpX2Buff.length);
        System.arraycopy(C2, 0, ptmp, tmpX2Buff.length, C2Len);
        System.arraycopy(tmpY2Buff, 0, ptmp, tmpX2Buff.length + C2Len,
                tmpY2Buff.length);

        byte dgstC3[] = SM3Hash.getHashValue(ptmp);
        if (null == dgstC3) {
            ErrCode.mCryptionLastError = ErrCode.CRY_C3_HASH_ERR;
            return null;
        }

        // The recomputed hash of x2, the recovered plaintext and y2 is compared byte by byte with
        // the stored C3. Any mismatch returns null, so no plaintext is released unless the check
        // value agrees.
        for (int i = 0; i < 32; i++) {
            if (dgstC3[i] != C3[i]) {
                ErrCode.mCryptionLastError = ErrCode.CRY_DECRYPT_FAILED_ERR;
                return null;
            }
        }

        return C2;
    }

    /* SM2密钥派生函数KDF：以SM3对Z||ct迭代杂凑，输出iKlen字节 */
    private static byte[] KDFwithSm3(byte[] bytZIn, int iKlen) {
        // A null input or a zero output length is rejected before any hashing.
        if ((null == bytZIn) || (0 == iKlen)) {
            ErrCode.mCryptionLastError = ErrCode.CRY_KDF_PARAM_ERR;
            return null;
        }

        int ct = 1;
        byte kdfOutBuff[] = new byte[iKlen];
        byte tmpKdfOutBuff[] = null;

        // ZandCt holds Z followed by a 4-byte counter; Z is recopied on each pass and the counter
        // slot is overwritten.
        byte ZandCt[] = new byte[bytZIn.length + 4];
        // Whole 32-byte blocks come from counters 1..max_iter, and the remaining mod bytes come
        // from one more hash. For iKlen=70, counters 1 and 2 fill bytes 0..63, then counter 3
        // supplies 6 bytes at offset 64.
        int mod = iKlen % 32;
        int max_iter = iKlen / 32;

        byte ct_un_buff[] = null;

        byte tmp_buff[] = null;

        for (ct = 1; ct <= max_iter; ct++) {
            ct_un_buff = Util.int2ByteArray(ct, 4);
            if (null == ct_un_buff) {
                ErrCode.mCryptionLastError = ErrCode.CRY_KDF_CT_TRANS_ERR;
                return null;
            }

            System.arraycopy(bytZIn, 0, ZandCt, 0, bytZIn.length);
            System.arraycopy(ct_un_buff, 0, ZandCt, bytZIn.length,
                    ct_un_buff.length);

            tmpKdfOutBuff = SM3Hash.getHashValue(ZandCt);
            if (null == tmpKdfOutBuff) {
                ErrCode.mCryptionLastError = ErrCode.CRY_KDF_ZCT_HASH_ERR;
                return null;
            }
            // Block ct lands at offset (ct-1)*32, so the blocks follow counter order.
            System.arraycopy(tmpKdfOutBuff, 0, kdfOutBuff, (ct - 1) * 32,
                    tmpKdfOutBuff.length);
        }

        // After the loop, ct equals max_iter+1, which is the next counter value. When iKlen is a
        // multiple of 32, mod is 0, so this final hash is computed but adds no bytes.
        ct_un_buff = Util.int2ByteArray(ct, 4);
        if (null == ct_un_buff) {
            ErrCode.mCryptionLastError = ErrCode.CRY_KDF_CT_TRANS_ERR;
            return null;
        }

        System.arraycopy(bytZIn, 0, ZandCt, 0, bytZIn.length);
        System.arraycopy(ct_un_buff, 0, ZandCt, bytZIn.length,
                ct_un_buff.length);

        tmp_buff = SM3Hash.getHashValue(ZandCt);
        if (null == tmp_buff) {
            ErrCode.mCryptionLastError = ErrCode.CRY_KDF_ZCT_HASH_ERR;
            return null;
        }
        System.arraycopy(tmp_buff, 0, kdfOutBuff, (ct - 1) * 32, mod);

        return kdfOutBuff;
    }
}
