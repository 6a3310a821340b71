/*
 * Declares an empty public class, SM2Signer, with no fields or methods.
 */
package cn.com.belnovio.pki.jce.provider.asymmetric;

public class SM2Signer {

}
