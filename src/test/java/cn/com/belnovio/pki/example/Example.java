/*
 * Shows the provider in use through standard JCA calls. An EC key pair from Bouncy Castle on the
 * SM2 curve feeds the SMCrypto Cipher for an encrypt and decrypt round trip and the SMCrypto
 * Signature for a sign and verify, once per command-line argument. The Cipher and Signature
 * objects are reused across messages and re-initialised before each use, since each init sets the
 * mode and key anew. Both providers must be registered before the getInstance calls that name
 * them.
 */
package cn.com.belnovio.pki.example;

import cn.com.belnovio.pki.jce.provider.SMCryptoProvider;
import cn.com.belnovio.pki.jce.provider.asymmetric.ECUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * A caller's part: for each message on the command line, prints its SM2 ciphertext, the message
 * decrypted back, its SM3withSM2 signature and whether that verifies.
 */
public class Example {
    public static void main(String[] args)
        throws Exception
    {
        // Bouncy Castle's provider makes the key pair
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new SMCryptoProvider());

        KeyPairGenerator kpGen = KeyPairGenerator.getInstance("EC", "BC");
        // Passing SM2Curve fixes the curve on which the generated keys lie.
        kpGen.initialize(ECUtil.sm2Curve);
        KeyPair keyPair = kpGen.generateKeyPair();

        Cipher cipher = Cipher.getInstance("SM2", SMCryptoProvider.PROVIDER_NAME);
        Signature signature = Signature.getInstance("SM3withSM2", SMCryptoProvider.PROVIDER_NAME);

        for (String message : args)
        {
            // The UTF-8 bytes are what is encrypted and signed; the decrypted bytes are decoded
            // the same way, so the printed line matches the argument.
            byte[] data = message.getBytes("UTF-8");

            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            byte[] ciphertext = cipher.doFinal(data);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] decrypted = cipher.doFinal(ciphertext);

            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            byte[] sig = signature.sign();
            signature.initVerify(keyPair.getPublic());
            // verify itself runs inside the last println, after the data has been fed to the
            // verifier.
            signature.update(data);

            System.out.println("message:    " + message);
            System.out.println("ciphertext: " + new String(Hex.encode(ciphertext)));
            System.out.println("decrypted:  " + new String(decrypted, "UTF-8"));
            System.out.println("signature:  " + new String(Hex.encode(sig)));
            System.out.println("verifies:   " + signature.verify(sig));
        }
    }
}
