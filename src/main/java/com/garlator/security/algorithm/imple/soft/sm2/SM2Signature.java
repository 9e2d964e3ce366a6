/*
 * Parses a DER SEQUENCE of two INTEGERs into r and s with Bouncy Castle. Only the first two
 * elements are read, and no range check is made on either value.
 */
package com.garlator.security.algorithm.imple.soft.sm2;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * SM2 signature value in DER: SEQUENCE { r INTEGER, s INTEGER }.
 */
public class SM2Signature {
	private ASN1Integer r;
	private ASN1Integer s;

	private SM2Signature(ASN1Sequence seq) {
		r = ASN1Integer.getInstance(seq.getObjectAt(0));
		s = ASN1Integer.getInstance(seq.getObjectAt(1));
	}

	public static SM2Signature getInstance(byte[] derSig) {
		return new SM2Signature(ASN1Sequence.getInstance(derSig));
	}

	public ASN1Integer getR() {
		return r;
	}

	public ASN1Integer getS() {
		return s;
	}
}
