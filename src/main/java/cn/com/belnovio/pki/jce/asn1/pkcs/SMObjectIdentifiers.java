/*
 * Adds to the inherited SM2 identifiers the dotted OID string named SM3, a DER object identifier
 * built from it, and two identifiers for its sub-arcs .1 and .2.
 */
package cn.com.belnovio.pki.jce.asn1.pkcs;

import cn.com.belnovio.pki.sm2.SM2ObjectIdentifiers;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class SMObjectIdentifiers extends SM2ObjectIdentifiers {

    public final static String SM3                   = "1.2.156.10197.1.401";
    public static final DERObjectIdentifier sm3      = new DERObjectIdentifier(SM3);

    public static final DERObjectIdentifier sm3_1    = new DERObjectIdentifier("1.2.156.10197.1.401.1");
    public static final DERObjectIdentifier sm3_2    = new DERObjectIdentifier("1.2.156.10197.1.401.2");
}
