/*
 * Adapts SM2Engine to the JCE CipherSpi contract by buffering every input byte and running the
 * engine once, at doFinal. engineInit turns an EC public or private key into engine parameters
 * with randomness attached, stores the opmode in state and clears the buffer. The update methods
 * only append to the buffer. In encrypt mode doFinal wraps the engine's four outputs in a DER
 * SEQUENCE, and in decrypt mode it parses that SEQUENCE back into the pieces the engine expects.
 * Only encrypt and decrypt states produce output from doFinal, and mode and padding cannot be set.
 */
package cn.com.belnovio.pki.jce.provider.asymmetric;

import cn.com.belnovio.pki.crypto.engines.SM2Engine;
import cn.com.belnovio.pki.jce.provider.SMCryptoProvider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class JCECipher extends CipherSpi {
    /**
     * Holds every byte passed to update or doFinal since the last init or doFinal; it is reset at
     * both points.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Starts at -1 until an init runs, then holds the Cipher opmode; getOutputSize throws and
     * doFinal returns null while it is -1.
     */
    private int state = -1;

    private SM2Engine cipher;
    /**
     * Set only by the AlgorithmParameters overload of engineInit, or built lazily from
     * engineParamSpec by engineGetParameters.
     */
    private AlgorithmParameters engineParam = null;
    private AlgorithmParameterSpec engineParamSpec = null;
    /**
     * Spec classes tried in this order when AlgorithmParameters are supplied; the first one the
     * parameters can produce is used.
     */
    private Class[] availableSpecs =
        {
            ECParameterSpec.class,
        };

    public JCECipher(SM2Engine engine) {
        cipher = engine;
    }

    /**
     * Fixed value; it does not limit input, since doFinal hands the whole buffer to the engine at
     * once.
     */
    public int engineGetBlockSize() {
        return 32;
    }

    /**
     * A new array is built on each call and holds three zero bytes then a 1; none of the init
     * paths pass it to the engine.
     */
    protected byte[] engineGetIV() {
        byte[] fake = new byte[4];
        fake[3] = 1;
        return fake;
    }

    /**
     * This is a size estimate from buffered plus new input. Encryption adds at most 116 bytes: x
     * and y of up to 33 bytes, c3 of 32, and the DER headers. With 12 bytes buffered and 8 passed
     * in, encryption reports 136 and decryption reports 0.
     */
    protected int engineGetOutputSize(int inputLen) {
        if(state==Cipher.ENCRYPT_MODE||state==Cipher.WRAP_MODE)
            return buffer.size() + inputLen + 116;
        else if(state==Cipher.DECRYPT_MODE||state==Cipher.UNWRAP_MODE)
            return buffer.size() + inputLen - 20;
        else
            throw new IllegalStateException("cipher not initialised");
    }

    /**
     * Returns the stored parameters if any; otherwise builds them from the spec through the
     * provider named by SMCryptoProvider.PROVIDER_NAME. With neither a spec nor parameters it
     * returns null, and a lookup or init failure becomes a RuntimeException carrying only the
     * message text.
     */
    protected AlgorithmParameters engineGetParameters() {
        if (engineParam == null && engineParamSpec != null) {
            try {
                engineParam = AlgorithmParameters.getInstance("SM2",SMCryptoProvider.PROVIDER_NAME);
                engineParam.init(engineParamSpec);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }

        return engineParam;
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Every mode name is refused with an unchecked exception.
        throw new IllegalArgumentException("can't support mode " + mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Every padding name is refused, so the cipher can only be requested by its bare algorithm
        // name.
        throw new NoSuchPaddingException(padding + " unavailable.");
    }

    public void engineInit(
        int             opmode,
        Key             key,
        SecureRandom    random)
        throws InvalidKeyException
    {
        try
        {
            // Passes a null spec; the parameter exception declared by that overload is rethrown
            // unchecked with the opmode in its message.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException("Invalid operation mode ["+opmode+"], " + e.toString(), e);
        }
    }

    public void engineInit(
        int                     opmode,
        Key                     key,
        AlgorithmParameterSpec  paramSpec,
        SecureRandom            random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        CipherParameters    param;

        // The key type, not the opmode, picks public or private parameters, so any other key class
        // is rejected before the state changes.
        if (key instanceof ECPublicKey)
        {
            param = ECUtil.generatePublicKeyParameter((ECPublicKey)key);
        }
        else if (key instanceof ECPrivateKey)
        {
            param = ECUtil.generatePrivateKeyParameter((ECPrivateKey)key);
        }
        else
        {
            throw new InvalidKeyException("unknown key type passed to SecretKey");
        }

        // The engine is always given ParametersWithRandom, with a new SecureRandom when the caller
        // passes none.
        if (random != null)
        {
            param = new ParametersWithRandom(param, random);
        }
        else
        {
            param = new ParametersWithRandom(param, new SecureRandom());
        }

        this.engineParamSpec = paramSpec;
        this.state = opmode;
        // Drops bytes left from an earlier operation so they are not prepended to the next one.
        buffer.reset();

        switch (opmode)
        {
        // Encrypt and wrap set the engine to encrypt (true); decrypt and unwrap set it to decrypt
        // (false).
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
            cipher.init(true, param);
            break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
            cipher.init(false, param);
            break;
        // Any other opmode only prints a message; the engine keeps its earlier setup while state
        // holds the unknown opmode.
        default:
            System.out.println("eeek!");
        }
    }

    public void engineInit(
        int                     opmode,
        Key                     key,
        AlgorithmParameters     params,
        SecureRandom            random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec  paramSpec = null;

        // Failed conversions are skipped silently; only when no listed spec class works is the
        // parameters object rejected.
        if (params != null)
        {
            for (int i = 0; i != availableSpecs.length; i++)
            {
                try
                {
                    paramSpec = params.getParameterSpec(availableSpecs[i]);
                    break;
                }
                catch (Exception e)
                {
                    continue;
                }
            }

            if (paramSpec == null)
            {
                throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
            }
        }

        // Stored as given, so engineGetParameters returns these rather than rebuilding them from
        // the spec.
        this.engineParam = params;
        engineInit(opmode, key, paramSpec, random);
    }


    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Nothing is produced until doFinal, so this returns null.
        buffer.write(input, inputOffset, inputLen);

        return null;
    }

    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        // Writes nothing to output and reports 0 bytes, because all processing waits for doFinal.
        buffer.write(input, inputOffset, inputLen);

        return 0;
    }

    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws
        IllegalBlockSizeException, BadPaddingException
    {
        if (inputLen != 0)
        {
            buffer.write(input, inputOffset, inputLen);
        }

        try
        {
            byte[] out = buffer.toByteArray();

            // The buffer is emptied before processing, so the next operation starts clean even if
            // this one throws.
            buffer.reset();
            if(state==Cipher.DECRYPT_MODE)
            {
                // Expects a DER SEQUENCE of INTEGER x, INTEGER y, OCTET STRING c3 and OCTET STRING
                // ciphertext, the order the encrypt branch writes.
                DerInputStream derInputStream = new DerInputStream(out);
                DerValue[] dervals = derInputStream.getSequence(0);
                // BigInteger.toByteArray gives signed bytes, so a coordinate whose top bit is set
                // gains a leading zero byte, for example 33 bytes for a 32-byte value.
                byte[] c1x = dervals[0].getBigInteger().toByteArray();
                byte[] c1y = dervals[1].getBigInteger().toByteArray();
                byte[] c3 = dervals[2].getOctetString();
                byte[] cipherText = dervals[3].getOctetString();
                // The engine takes the ciphertext before c3, the reverse of their order in the
                // encoding; element 0 of its result is the plaintext.
                Object[] res = cipher.processBlock(c1x,c1y,cipherText,c3);
                return res==null?null:(byte[])res[0];
            }
            else if(state==Cipher.ENCRYPT_MODE){
                // The whole buffer goes to the engine as a one-element array; its result holds x,
                // y, c3 and ciphertext at indexes 0 to 3.
                Object[] res = cipher.processBlock(new byte[][]{out});
                ASN1EncodableVector v = new ASN1EncodableVector();
                // The coordinate bytes go into DER INTEGERs, so the decrypt branch reads them back
                // as numbers.
                DERInteger c1x = new DERInteger((byte[]) res[0]);
                DERInteger c1y = new DERInteger((byte[]) res[1]);
                DEROctetString cipherText = new DEROctetString((byte[]) res[3]);
                DEROctetString c3 = new DEROctetString((byte[]) res[2]);
                v.add(c1x);
                v.add(c1y);
                v.add(c3);
                v.add(cipherText);
                DERSequence der = new DERSequence(v);

                return der.getEncoded();
            }
            else {
                return null;
            }
        }
        catch (Exception e)
        {
            // Malformed DER, a short sequence or an engine failure all end here and surface as
            // BadPaddingException with only the message kept.
            e.printStackTrace();
            throw new BadPaddingException(e.getMessage());
        }
    }

    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] out = engineDoFinal(input, inputOffset, inputLen);

        // Copies the full result at outputOffset with no room check, so output must already be
        // large enough.
        System.arraycopy(out, 0, output, outputOffset, out.length);

        return out.length;
    }


    /**
     * Both constructors create a fresh SM2Engine; the provider and name arguments are not stored.
     */
    static public class SM2
        extends JCECipher
    {
        public SM2()
        {
            super(new SM2Engine());
        }
        
        public SM2(Provider provider,String name)
        {
            super(new SM2Engine());
        }
    }
}
