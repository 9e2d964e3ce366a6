/*
 * Maps a signature AlgorithmIdentifier to a JCA-style name such as SHA256withRSA using a table of
 * eight OIDs filled once when the class loads. Only the identifier's OID is looked up, never its
 * parameters.
 */
package com.garlator.security.common.util;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Names of signature algorithms by their identifiers.
 */
public class SignatureAlgorithmConvert {
    /**
     * Written only in the static block and afterwards only read, so concurrent lookups see a map
     * that no longer changes.
     */
    private static final Map<ASN1ObjectIdentifier, String> NAMES = new HashMap<ASN1ObjectIdentifier, String>();

    static {
        NAMES.put(PKCSObjectIdentifiers.md2WithRSAEncryption, "MD2withRSA");
        NAMES.put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5withRSA");
        NAMES.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1withRSA");
        NAMES.put(PKCSObjectIdentifiers.sha224WithRSAEncryption, "SHA224withRSA");
        NAMES.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSA");
        NAMES.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, "SHA384withRSA");
        NAMES.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, "SHA512withRSA");
        NAMES.put(GMObjectIdentifiers.sm2sign_with_sm3, "SM3withSM2");
    }

    /**
     * @return the algorithm's name, or its dotted OID where the name is not known
     */
    public static String getAlgByIdentify(AlgorithmIdentifier identifier) {
        ASN1ObjectIdentifier oid = identifier.getAlgorithm();
        String name = NAMES.get(oid);
        // An OID missing from the table comes back as its dotted digit string, so callers must
        // accept either a name or an OID.
        return name != null ? name : oid.getId();
    }
}
