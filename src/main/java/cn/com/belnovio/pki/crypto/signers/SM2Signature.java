/*
 * Signs and verifies SM2 over a digest e that the caller supplies as the message bytes, read as an
 * unsigned integer. init splits an optional ParametersWithRandom into key and random source, and
 * creates its own SecureRandom when signing without one. generateSignature casts the key to a
 * private key and verifySignature to a public key, so init must receive the matching kind.
 */
package cn.com.belnovio.pki.crypto.signers;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 signatures of GM/T 0003.2 over a hash e that the caller has computed.
 */
public class SM2Signature implements DSA {
    private ECKeyParameters key;
    private SecureRandom random;

    public void init(boolean forSigning, CipherParameters param)
    {
        if (param instanceof ParametersWithRandom)
        {
            random = ((ParametersWithRandom)param).getRandom();
            param = ((ParametersWithRandom)param).getParameters();
        }
        else if (forSigning)
        {
            // Verification draws no randomness, so random stays unset when init is for verifying
            // without ParametersWithRandom.
            random = new SecureRandom();
        }

        key = (ECKeyParameters)param;
    }

    public BigInteger[] generateSignature(byte[] message)
    {
        ECDomainParameters params = key.getParameters();
        BigInteger n = params.getN();
        BigInteger d = ((ECPrivateKeyParameters)key).getD();
        BigInteger e = new BigInteger(1, message);
        BigInteger k, r, s;

        // Each pass draws a new k; r = 0, r + k = n and s = 0 are rejected, so both returned
        // values lie in [1, n-1].
        do
        {
            k = BigIntegers.createRandomInRange(ECConstants.ONE, n.subtract(ECConstants.ONE), random);

            r = e.add(params.getG().multiply(k).getX().toBigInteger()).mod(n);
            // s = (1 + d)^-1 * (k - r * d) mod n
            s = d.add(ECConstants.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        }
        while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);

        return new BigInteger[]{ r, s };
    }

    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s)
    {
        ECDomainParameters params = key.getParameters();
        BigInteger n = params.getN();

        // Values outside [1, n-1] are refused before any point arithmetic.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0)
        {
            return false;
        }

        // For r = n - 1 and s = 1, t is 0, which would drop the public key from the sum below, so
        // such signatures are refused.
        BigInteger t = r.add(s).mod(n);

        if (t.signum() == 0)
        {
            return false;
        }

        // sumOfTwoMultiplies computes s times G plus t times Q in one pass; its x coordinate
        // stands in for the x of kG used at signing.
        BigInteger x1 = ECAlgorithms.sumOfTwoMultiplies(params.getG(), s,
            ((ECPublicKeyParameters)key).getQ(), t).getX().toBigInteger();

        // The signature holds when (e + x1) mod n equals r, the same formula that produced r.
        return new BigInteger(1, message).add(x1).mod(n).equals(r);
    }
}
