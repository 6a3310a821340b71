/*
 * Encrypts and decrypts SM2 messages around one shared value s, the 64-byte encoding of a point
 * that both sides can compute. init stores the EC key and random source. Encryption multiplies the
 * public point Q by a fresh random k, and decryption multiplies the received c1 by the private
 * scalar d, so both reach the same s through encode. kdf stretches s into a key stream as long as
 * the data, xor applies it, and hash binds s and the plaintext into c3, which decryption
 * recomputes and compares. init must run before either processBlock, and each processBlock casts
 * the key to the public or private class it needs.
 */
package cn.com.belnovio.pki.crypto.engines;

import cn.com.belnovio.pki.jce.provider.symmetric.SM3Digest;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ISO18033KDFParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 public-key encryption of GM/T 0003.4, with SM3 for c3 and the KDF. The key handed to init,
 * public or private, decides what the engine can do.
 */
public class SM2Engine {
    private static final X9IntegerConverter converter = new X9IntegerConverter();

    private ECKeyParameters key;
    private SecureRandom random;

    public void init(boolean forEncryption, CipherParameters param)
    {
        // param must be a ParametersWithRandom, otherwise this cast throws ClassCastException.
        ParametersWithRandom p = (ParametersWithRandom)param;

        key = (ECKeyParameters)p.getParameters();
        random = p.getRandom();
    }

    /**
     * Encrypts in[0] and returns { x1, y1, c3, c2 }, x1 and y1 as BigInteger.toByteArray().
     */
    public Object[] processBlock(byte[][] in)
    {
        byte[] m = in[0];
        ECDomainParameters params = key.getParameters();
        ECPoint c1;
        byte[] s, t;

        // Retries with a new k while the key stream is all zero, because XOR with zeros would
        // leave the message unchanged in c2.
        do
        {
            // k lies in [1, n-1], and each retry draws a fresh k, so a retry never reuses the same
            // point or key stream.
            BigInteger k = BigIntegers.createRandomInRange(ECConstants.ONE,
                params.getN().subtract(ECConstants.ONE), random);

            c1 = params.getG().multiply(k);
            s = encode(((ECPublicKeyParameters)key).getQ().multiply(k));
            t = kdf(s, m.length);
        }
        while (isZero(t));

        // t is turned into c2 in place: for m = {0x41} and t = {0x0F}, t ends as {0x4E}.
        xor(t, m);

        // c3 is hashed from the unchanged m; toByteArray may add a leading zero sign byte to x1 or
        // y1, which decryption absorbs by reading them as unsigned.
        return new Object[]{ c1.getX().toBigInteger().toByteArray(), c1.getY().toBigInteger().toByteArray(),
            hash(s, m), t };
    }

    /**
     * Decrypts c2 and returns { message }. c1x and c1y are read as unsigned.
     */
    public Object[] processBlock(byte[] c1x, byte[] c1y, byte[] c2, byte[] c3)
        throws InvalidCipherTextException
    {
        // The received coordinates become the curve point c1; the false argument asks for an
        // uncompressed point.
        ECPoint c1 = key.getParameters().getCurve().createPoint(
            new BigInteger(1, c1x), new BigInteger(1, c1y), false);
        byte[] s = encode(c1.multiply(((ECPrivateKeyParameters)key).getD()));
        // m holds the key stream, sized to c2, until xor below turns it into the plaintext.
        byte[] m = kdf(s, c2.length);

        // The receiver cannot choose another k, so an all-zero stream is refused here;
        // encryption's retry loop never produces one.
        if (isZero(m))
        {
            throw new InvalidCipherTextException("key stream is all zero");
        }

        xor(m, c2);

        // constantTimeAreEqual does not stop at the first differing byte; on mismatch the
        // decrypted m is not returned.
        if (!Arrays.constantTimeAreEqual(c3, hash(s, m)))
        {
            throw new InvalidCipherTextException("c3 does not match");
        }

        return new Object[]{ m };
    }

    // x2 || y2, each as 32 bytes big-endian
    private static byte[] encode(ECPoint p)
    {
        // integerToBytes pads each coordinate to 32 bytes, so for x = 5 the first half is 31 zero
        // bytes and then 0x05, and s is 64 bytes long.
        byte[] out = new byte[64];

        System.arraycopy(converter.integerToBytes(p.getX().toBigInteger(), 32), 0, out, 0, 32);
        System.arraycopy(converter.integerToBytes(p.getY().toBigInteger(), 32), 0, out, 32, 32);

        return out;
    }

    private static byte[] kdf(byte[] s, int length)
    {
        byte[] t = new byte[length];
        // A new generator per call carries no state between messages; a length of 0 gives an empty
        // array.
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SM3Digest());

        kdf.init(new ISO18033KDFParameters(s));
        kdf.generateBytes(t, 0, length);

        return t;
    }

    // SM3(x2 || m || y2)
    private static byte[] hash(byte[] s, byte[] m)
    {
        SM3Digest sm3 = new SM3Digest();
        byte[] out = new byte[sm3.getDigestSize()];

        // Bytes 0 to 31 of s are x2 and bytes 32 to 63 are y2, so the digest input runs x2, then
        // m, then y2.
        sm3.update(s, 0, 32);
        sm3.update(m, 0, m.length);
        sm3.update(s, 32, 32);
        sm3.doFinal(out, 0);

        return out;
    }

    // An empty key stream is not all zero, so an empty message needs no new k.
    private static boolean isZero(byte[] t)
    {
        // Every byte is visited even after a nonzero one is found, so the loop always runs the
        // full length.
        boolean zero = t.length != 0;

        for (int i = 0; i != t.length; i++)
        {
            zero &= t[i] == 0;
        }

        return zero;
    }

    private static void xor(byte[] t, byte[] m)
    {
        // t is overwritten with t XOR m; callers pass arrays of equal length, and m may not be
        // shorter than t.
        for (int i = 0; i != t.length; i++)
        {
            t[i] ^= m[i];
        }
    }
}
