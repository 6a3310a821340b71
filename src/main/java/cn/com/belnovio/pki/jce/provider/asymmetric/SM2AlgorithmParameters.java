/*
 * Holds one ECParameterSpec for the JCA: engineInit with a spec stores it and
 * engineGetParameterSpec hands it back, while every byte-encoding init and getter throws
 * IOException. An instance never initialised with a spec holds null, and engineGetParameterSpec
 * then throws InvalidParameterSpecException, because isInstance(null) is false.
 */
package cn.com.belnovio.pki.jce.provider.asymmetric;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Holds the ECParameterSpec that JCECipher was initialised with. It has no encoded form.
 */
public class SM2AlgorithmParameters extends AlgorithmParametersSpi {
    private ECParameterSpec spec;

    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        // Any other kind of spec is refused here, at init, rather than at a later get.
        if (!(paramSpec instanceof ECParameterSpec))
        {
            throw new InvalidParameterSpecException("ECParameterSpec required");
        }

        spec = (ECParameterSpec)paramSpec;
    }

    protected void engineInit(byte[] params)
        throws IOException
    {
        throw new IOException("SM2 parameters have no encoding");
    }

    protected void engineInit(byte[] params, String format)
        throws IOException
    {
        throw new IOException("SM2 parameters have no encoding");
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
        throws InvalidParameterSpecException
    {
        // Any class the stored spec belongs to is accepted, such as SM2Curve when that was stored,
        // and cast returns the same object rather than a copy.
        if (!paramSpec.isInstance(spec))
        {
            throw new InvalidParameterSpecException("only ECParameterSpec is held");
        }

        return paramSpec.cast(spec);
    }

    protected byte[] engineGetEncoded()
        throws IOException
    {
        throw new IOException("SM2 parameters have no encoding");
    }

    protected byte[] engineGetEncoded(String format)
        throws IOException
    {
        throw new IOException("SM2 parameters have no encoding");
    }

    protected String engineToString()
    {
        return "SM2 parameters";
    }
}
