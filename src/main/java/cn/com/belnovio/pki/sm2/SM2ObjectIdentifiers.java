package cn.com.belnovio.pki.sm2;

/**
 * Base of SMObjectIdentifiers; it holds no identifiers of its own.
 */
public class SM2ObjectIdentifiers {

}
