/*
 * Registers three JCA service entries under the name SMCrypto, each mapping an algorithm name to
 * the class the framework loads on request. An instance must be added with Security.addProvider
 * before callers ask for these algorithms by provider name.
 */
package cn.com.belnovio.pki.jce.provider;

import java.security.Provider;

/**
 * Serves Cipher "SM2", Signature "SM3withSM2" and AlgorithmParameters "SM2".
 */
public class SMCryptoProvider extends Provider {
    public static final String PROVIDER_NAME = "SMCrypto";

    public SMCryptoProvider()
    {
        super(PROVIDER_NAME, 1.0, "SM2 encryption, SM3withSM2 signatures");

        put("Cipher.SM2", "cn.com.belnovio.pki.jce.provider.asymmetric.JCECipher$SM2");
        put("Signature.SM3withSM2", "cn.com.belnovio.pki.jce.provider.asymmetric.JCEDigestSignature$SM3withSM2");
        put("AlgorithmParameters.SM2", "cn.com.belnovio.pki.jce.provider.asymmetric.SM2AlgorithmParameters");
    }
}
