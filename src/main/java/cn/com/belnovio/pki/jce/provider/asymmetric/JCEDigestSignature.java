/*
 * Implements an SM2-style JCE signature by pairing a Digest with a DSA signer. Before any message
 * bytes, init resets the digest and, for EC keys, feeds it ZA, an SM3 hash of a fixed user id, the
 * fixed curve values from ECUtil and the key's public point, so the final hash covers ZA followed
 * by the message. The update methods feed the digest; sign hashes and DER-encodes the two
 * signature integers, and verify decodes such a SEQUENCE and checks it against the hash.
 * SM3withSM2 binds SM3Digest to SM2Signature.
 */
package cn.com.belnovio.pki.jce.provider.asymmetric;

import cn.com.belnovio.pki.crypto.signers.SM2Signature;
import cn.com.belnovio.pki.jce.provider.symmetric.SM3Digest;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.GOST3410Util;
import org.bouncycastle.jce.provider.JDKKeyFactory;
import org.bouncycastle.math.ec.ECPoint;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class JCEDigestSignature extends SignatureSpi {
    /**
     * Shared by all instances to write big integers as fixed 32-byte big-endian arrays for the ZA
     * hash.
     */
    private static final X9IntegerConverter converter = new X9IntegerConverter();

    private Digest digest;
    private DSA signer;
    /**
     * When non-null at sign init, it is attached to the signer's parameters.
     */
    private SecureRandom random;
    
    /**
     * Static and shared by every instance; its bytes, taken in the platform default charset, go
     * into ZA, so signer and verifier must use the same id.
     */
    private static String userId = "1234567812345678";
    
    protected JCEDigestSignature(
        Digest     digest,
        DSA        signature) {
        this.digest = digest;
        this.signer = signature;
    }

    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
        this.digest.reset();
        
    	CipherParameters param;
    	// Other public key types are re-parsed from their encoding and must come out as an EC key.
    	if (publicKey instanceof ECPublicKey)
        {
    		param = ECUtil.generatePublicKeyParameter(publicKey);
        }
        else
        {
            try
            {
                byte[]          bytes = publicKey.getEncoded();

                publicKey = JDKKeyFactory.createPublicKeyFromDERStream(bytes);
                
                if (!(publicKey instanceof ECPublicKey))
                {
                    throw new InvalidKeyException("can't recognise key type in DSA based signer");
                }

                param = ECUtil.generatePublicKeyParameter(publicKey);
            }
            catch (Exception e)
            {
                // Any failure here, including the type check just above, ends with the same
                // message.
                throw new InvalidKeyException("can't recognise key type in DSA based signer");
            }
    	}
        // ZA must enter the digest before any message bytes, so this runs at init right after the
        // reset.
        byte[] ZA = getZA(param);
        digest.update(ZA, 0, ZA.length);
        signer.init(false, param);
    }

    protected void engineInitSign(
        PrivateKey  privateKey)
        throws InvalidKeyException
    {
        this.digest.reset();
        
    	CipherParameters param;
        // EC private keys get the ZA prefix; other private keys are converted through GOST3410Util
        // and signed with no ZA.
        if (privateKey instanceof ECKey)
        {
            param = ECUtil.generatePrivateKeyParameter(privateKey);

        	byte[] ZA = getZA(param);
        	digest.update(ZA, 0, ZA.length);
        }
        else
        {
            param = GOST3410Util.generatePrivateKeyParameter(privateKey);
        }
        
        if (random != null)
        {
            signer.init(true, new ParametersWithRandom(param, random));
        }
        else
        {
            signer.init(true, param);
        }
    }

    protected void engineUpdate(
        byte    b)
        throws SignatureException
    {
        digest.update(b);
    }

    protected void engineUpdate(
        byte[]  b,
        int     off,
        int     len)
        throws SignatureException
    {
        digest.update(b, off, len);
    }

    protected byte[] engineSign()
        throws SignatureException
    {
        // The hash array takes the digest's own output size.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        
        try
        {
            BigInteger[]    sig = signer.generateSignature(hash);
            
            // Encode the two BigIntegers of the signature as a DER sequence of INTEGERs
            ASN1EncodableVector v = new ASN1EncodableVector();
            // toByteArray gives a signed encoding, so r and s stay positive inside their DER
            // INTEGERs.
            v.add(new DERInteger(sig[0].toByteArray()));
            v.add(new DERInteger(sig[1].toByteArray()));
            DERSequence der = new DERSequence(v);
            return der.getEncoded();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            throw new SignatureException(e.toString());
        }
    }

    protected boolean engineVerify(
        byte[]  sigBytes)
        throws SignatureException
    {
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        
        BigInteger[] sig;
        try
        {
        	DerInputStream derInputStream = new DerInputStream(sigBytes);
            // Only the first two elements are read; a shorter sequence throws inside the try and
            // becomes a SignatureException.
            DerValue[] dervals = derInputStream.getSequence(0);
            
            sig = new BigInteger[2];
            
            sig[0] = dervals[0].getBigInteger();
            sig[1] = dervals[1].getBigInteger();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            throw new SignatureException("error decoding signature bytes.");
        }
        
        // The signer's result is returned as is, so a mismatch gives false rather than an
        // exception.
        return signer.verifySignature(hash, sig[0], sig[1]);
    }
    
    protected void engineSetParameter(String param, Object value)
    	throws InvalidParameterException
    {
        // Named parameters are not supported; both parameter methods always throw.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }
    
    protected Object engineGetParameter(String param)
	    throws InvalidParameterException
	{
	    throw new UnsupportedOperationException("engineSetParameter unsupported");
	}
    
    // Hashes the user id, curve parameters and the key's public point with SM3
    private byte[] getZA(CipherParameters ecParam)
    {
    	// The cast relies on the parameters coming from ECUtil, which yields ECKeyParameters for
    	// both key kinds.
    	ECKeyParameters param = (ECKeyParameters)ecParam;
    	SM3Digest sm3 = new SM3Digest();
		
		// The length is in bits, and only its low 16 bits are written below.
		int entlen = userId.getBytes().length * 8;
		// ENTL: two bytes holding the id's length in bits, which is 128 for the default id.
		sm3.update((byte) (entlen >> 8));
		sm3.update((byte) entlen);
		sm3.update(userId.getBytes(), 0, userId.getBytes().length);
		
		// Each curve value and coordinate is hashed as 32 bytes, big-endian.
		byte[] buf = converter.integerToBytes(ECUtil.sm2Curve.getA(), 32);
		sm3.update(buf, 0, buf.length);
		
		buf = converter.integerToBytes(ECUtil.sm2Curve.getB(), 32);
		sm3.update(buf, 0, buf.length);
		
		buf = converter.integerToBytes(ECUtil.sm2Curve.getGx(), 32);
		sm3.update(buf, 0, buf.length);
		
		buf = converter.integerToBytes(ECUtil.sm2Curve.getGy(), 32);
		sm3.update(buf, 0, buf.length);
		
		ECPoint p;
		// A private key carries no public point, so it is rebuilt as G multiplied by d, using the
		// key's own generator.
		if (ecParam instanceof ECPrivateKeyParameters)
    	{
    		p = param.getParameters().getG()
            	.multiply(((ECPrivateKeyParameters)ecParam).getD());
    	}
    	else
    	{
    		p = ((ECPublicKeyParameters)ecParam).getQ();
    	}
		// x is hashed before y, each as 32 bytes, after the curve values.
		buf = converter.integerToBytes(p.getX().toBigInteger(), 32);
		sm3.update(buf, 0, buf.length);
		buf = converter.integerToBytes(p.getY().toBigInteger(), 32);
		sm3.update(buf, 0, buf.length);
		
		byte[] ZA =new byte[sm3.getDigestSize()];
		sm3.doFinal(ZA, 0);
		
		return ZA;
    }
    
    /**
     * Pairs an SM3 digest with the SM2 signer; the digest size sets the hash length that both
     * engineSign and engineVerify read.
     */
    static public class SM3withSM2
            extends JCEDigestSignature
        {
            public SM3withSM2()
            {
                super(new SM3Digest(), new SM2Signature());
            }
        }
}
