/*
 * Exercises the SMCrypto provider through JCA calls only; setUp registers both providers once and
 * makes two key pairs on the SM2 curve, the second serving as the wrong key. Cipher tests check
 * the DER shape of the ciphertext, round trips, rejection of altered, malformed or foreign-key
 * input, output into a caller's array and parameter handling. Signature tests check the DER shape,
 * verification against message, key and value range, and a signature made elsewhere. The helpers
 * cipher, sign and verify build a fresh initialised instance per call, so tests share only the
 * static key pairs.
 */
package cn.com.belnovio.pki.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.belnovio.pki.jce.asn1.pkcs.SMObjectIdentifiers;
import cn.com.belnovio.pki.jce.provider.asymmetric.ECUtil;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class SMCryptoProviderTest {
    private static final String P = SMCryptoProvider.PROVIDER_NAME;
    /**
     * Fourteen bytes, used as plaintext, as the message to sign, and in one case as input that is
     * not a valid ciphertext.
     */
    private static final byte[] MESSAGE = "message digest".getBytes();

    private static KeyPair keyPair;
    /**
     * Second pair on the same curve, used wherever a key must not match keyPair.
     */
    private static KeyPair otherPair;

    @BeforeClass
    public static void setUp()
        throws Exception
    {
        // Bouncy Castle is needed for its EC key pair generator and key factory; addProvider does
        // nothing for a provider name already installed.
        Security.addProvider(new BouncyCastleProvider());
        Security.addProvider(new SMCryptoProvider());

        KeyPairGenerator kpGen = KeyPairGenerator.getInstance("EC", "BC");
        kpGen.initialize(ECUtil.sm2Curve);
        keyPair = kpGen.generateKeyPair();
        otherPair = kpGen.generateKeyPair();
    }

    @Test
    public void providerServesItsAlgorithms()
        throws Exception
    {
        assertEquals(P, Cipher.getInstance("SM2", P).getProvider().getName());
        assertEquals(P, Signature.getInstance("SM3withSM2", P).getProvider().getName());
        assertEquals(P, AlgorithmParameters.getInstance("SM2", P).getProvider().getName());
    }

    @Test
    public void encryptGivesFourElementDer()
        throws Exception
    {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, keyPair.getPublic());

        // The test expects update to hold back the first three bytes and return null, so the whole
        // ciphertext comes from doFinal over the remaining eleven.
        assertEquals(null, cipher.update(MESSAGE, 0, 3));
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(
            cipher.doFinal(MESSAGE, 3, MESSAGE.length - 3)));

        // Expected layout: x1 and y1 as positive integers, a 32-byte c3, and c2 as long as the
        // message, here 14 bytes.
        assertEquals(4, seq.size());
        assertEquals(1, ((DERInteger)seq.getObjectAt(0)).getValue().signum());
        assertEquals(1, ((DERInteger)seq.getObjectAt(1)).getValue().signum());
        assertEquals(32, ((DEROctetString)seq.getObjectAt(2)).getOctets().length);
        assertEquals(MESSAGE.length, ((DEROctetString)seq.getObjectAt(3)).getOctets().length);
    }

    @Test
    public void decryptGivesMessageBackAndRejectsBadInput()
        throws Exception
    {
        Cipher encrypt = cipher(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        Cipher decrypt = cipher(Cipher.DECRYPT_MODE, keyPair.getPrivate());

        // Round trips cover the 14-byte message, an empty one and 100 zero bytes.
        for (byte[] message : new byte[][]{ MESSAGE, new byte[0], new byte[100] })
        {
            assertArrayEquals(message, decrypt.doFinal(encrypt.doFinal(message)));
        }

        byte[] altered = encrypt.doFinal(MESSAGE);
        // By the layout checked above, the last byte belongs to c2, the final element, and the
        // altered text must be rejected with BadPaddingException.
        altered[altered.length - 1] ^= 1;
        assertBadPadding(decrypt, altered);
        // The raw message is not a valid ciphertext encoding, and the other pair's private key
        // yields a different shared point; both must also end in BadPaddingException.
        assertBadPadding(decrypt, MESSAGE);
        assertBadPadding(cipher(Cipher.DECRYPT_MODE, otherPair.getPrivate()), encrypt.doFinal(MESSAGE));
    }

    @Test
    public void doFinalWritesIntoCallersArray()
        throws Exception
    {
        // Sized as a caller would size it, from getOutputSize.
        Cipher encrypt = cipher(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        // Ten leading bytes offset the output, so the test also checks that doFinal writes at the
        // given offset and returns the count it wrote.
        byte[] out = new byte[10 + encrypt.getOutputSize(MESSAGE.length)];
        int len = encrypt.doFinal(MESSAGE, 0, MESSAGE.length, out, 10);
        byte[] ciphertext = new byte[len];
        System.arraycopy(out, 10, ciphertext, 0, len);

        assertArrayEquals(MESSAGE, cipher(Cipher.DECRYPT_MODE, keyPair.getPrivate()).doFinal(ciphertext));

        // Decryption writes into the same array from offset 0; only the first len bytes are
        // compared, since the rest still holds old bytes.
        len = cipher(Cipher.DECRYPT_MODE, keyPair.getPrivate()).doFinal(ciphertext, 0, ciphertext.length, out, 0);
        assertEquals(new String(MESSAGE), new String(out, 0, len));
    }

    @Test
    public void cipherParameters()
        throws Exception
    {
        Cipher encrypt = Cipher.getInstance("SM2", P);
        try
        {
            // Cipher.getOutputSize throws IllegalStateException on a cipher that was never
            // initialised.
            encrypt.getOutputSize(1);
            fail();
        }
        catch (IllegalStateException e)
        {
        }

        encrypt.init(Cipher.ENCRYPT_MODE, keyPair.getPublic(), ECUtil.sm2Curve);
        AlgorithmParameters params = encrypt.getParameters();
        // assertSame requires getParameters to hand back the very spec object given to init,
        // through SM2AlgorithmParameters, which returns what it stored.
        assertSame(ECUtil.sm2Curve, params.getParameterSpec(ECParameterSpec.class));

        Cipher decrypt = Cipher.getInstance("SM2", P);
        // The AlgorithmParameters taken from encrypt must be accepted by a second cipher's init
        // and still give a working round trip.
        decrypt.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), params);
        assertArrayEquals(MESSAGE, decrypt.doFinal(encrypt.doFinal(MESSAGE)));

        try
        {
            // A fresh SM2 AlgorithmParameters holds no spec, and init is expected to refuse it.
            decrypt.init(Cipher.DECRYPT_MODE, keyPair.getPrivate(), AlgorithmParameters.getInstance("SM2", P));
            fail();
        }
        catch (InvalidAlgorithmParameterException e)
        {
        }
        try
        {
            // An AES secret key is not an EC key, so init must throw InvalidKeyException.
            decrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
            fail();
        }
        catch (InvalidKeyException e)
        {
        }
    }

    @Test
    public void signGivesDerRAndS()
        throws Exception
    {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(sign(MESSAGE)));

        assertEquals(2, seq.size());
        // Both elements are expected as DER integers, r then s.
        assertTrue(seq.getObjectAt(0) instanceof DERInteger);
        assertTrue(seq.getObjectAt(1) instanceof DERInteger);
    }

    @Test
    public void verifyChecksSignerMessageAndKey()
        throws Exception
    {
        final byte[] encoded = keyPair.getPublic().getEncoded();
        // A PublicKey of another class, with only an algorithm, a format and the same X.509
        // encoding, checks that verification works from those alone.
        PublicKey otherClass = new PublicKey()
        {
            public String getAlgorithm()
            {
                return "EC";
            }

            public String getFormat()
            {
                return "X.509";
            }

            public byte[] getEncoded()
            {
                return encoded;
            }
        };
        byte[] sig = sign(MESSAGE);

        assertTrue(verify(keyPair.getPublic(), MESSAGE, sig));
        assertTrue(verify(otherClass, MESSAGE, sig));
        // One changed letter in the message must make the same signature fail, as must the other
        // pair's public key below.
        assertFalse(verify(otherClass, "message digesT".getBytes(), sig));
        assertFalse(verify(otherPair.getPublic(), MESSAGE, sig));
        try
        {
            // The message bytes are not a DER signature, so verify is expected to throw
            // SignatureException rather than return false.
            verify(keyPair.getPublic(), MESSAGE, MESSAGE);
            fail();
        }
        catch (SignatureException e)
        {
        }
    }

    // Made by another SM2 implementation with the default id, for the key d = 3945208F...C5B8.
    @Test
    public void verifyAcceptsStandardSignature()
        throws Exception
    {
        // The public point is given by its coordinates and turned into a key on the SM2 curve by
        // Bouncy Castle's key factory.
        PublicKey key = KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(new ECPoint(
            new BigInteger("09f9df311e5421a150dd7d161e4bc5c672179fad1833fc076bb08ff356f35020", 16),
            new BigInteger("ccea490ce26775a52dc6ea718cc1aa600aed05fbf35e084a6632f6072da9ad13", 16)),
            ECUtil.sm2Curve));

        // Hex.decode turns the literal into the signature bytes, which verify must accept.
        assertTrue(verify(key, MESSAGE, Hex.decode("3045022045dbc68615188ccdd1dcdfdef9948a52ddac5a4622af4bafa8c98ee2555ed139"
            + "0221009ce9a9621c7e93cab57ca02d5be99903a99c63e3051c9dae36200a09518e805c")));
    }

    // s + n gives the same point as s, so only the range check refuses it.
    @Test
    public void verifyRefusesSOutsideRange()
        throws Exception
    {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(sign(MESSAGE)));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(seq.getObjectAt(0));
        // r is kept and s is replaced by s plus the curve order, then re-encoded as DER.
        v.add(new DERInteger(((DERInteger)seq.getObjectAt(1)).getValue().add(ECUtil.sm2Curve.getOrder())));

        assertFalse(verify(keyPair.getPublic(), MESSAGE, new DERSequence(v).getEncoded()));
    }

    @Test
    public void objectIdentifiers()
    {
        // The three identifiers are expected to be SM3 itself and its arcs .1 and .2.
        assertEquals(SMObjectIdentifiers.SM3, SMObjectIdentifiers.sm3.getId());
        assertEquals(SMObjectIdentifiers.SM3 + ".1", SMObjectIdentifiers.sm3_1.getId());
        assertEquals(SMObjectIdentifiers.SM3 + ".2", SMObjectIdentifiers.sm3_2.getId());
    }

    private static Cipher cipher(int mode, Key key)
        throws Exception
    {
        // Each call builds a new Cipher, so no buffered input or mode carries over between uses.
        Cipher cipher = Cipher.getInstance("SM2", P);
        cipher.init(mode, key);
        return cipher;
    }

    private static void assertBadPadding(Cipher cipher, byte[] input)
        throws Exception
    {
        try
        {
            // fail runs only if doFinal returns normally; any exception other than
            // BadPaddingException propagates and fails the test.
            cipher.doFinal(input);
            fail();
        }
        catch (BadPaddingException e)
        {
        }
    }

    private static byte[] sign(byte[] message)
        throws Exception
    {
        // Signing always uses keyPair's private key, so keyPair's public key is the matching one
        // in verify.
        Signature signer = Signature.getInstance("SM3withSM2", P);
        signer.initSign(keyPair.getPrivate());
        signer.update(message);
        return signer.sign();
    }

    private static boolean verify(PublicKey key, byte[] message, byte[] sig)
        throws Exception
    {
        Signature verifier = Signature.getInstance("SM3withSM2", P);
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(sig);
    }
}
