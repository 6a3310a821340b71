/*
 * Exposes the SM2 curve as a single ECParameterSpec built once into a static field, with getters
 * for its coefficients and generator coordinates. Everything else is inherited unchanged from the
 * parent class.
 */
package cn.com.belnovio.pki.jce.provider.asymmetric;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Key parameters come from Bouncy Castle's ECUtil; this adds the SM2 curve of GM/T 0003.5, which
 * also serves as the spec for Bouncy Castle's "EC" KeyPairGenerator.
 */
public class ECUtil extends org.bouncycastle.jce.provider.asymmetric.ec.ECUtil {

    public static final SM2Curve sm2Curve = new SM2Curve();

    public static class SM2Curve
        extends ECParameterSpec
    {
        SM2Curve()
        {
            // The arguments follow ECParameterSpec's order: a prime field, the coefficients a and
            // b, the generator point, the order n and the cofactor 1.
            super(new EllipticCurve(
                    new ECFieldFp(hex("fffffffeffffffffffffffffffffffffffffffff00000000ffffffffffffffff")),
                    hex("fffffffeffffffffffffffffffffffffffffffff00000000fffffffffffffffc"),
                    hex("28e9fa9e9d9f5e344d5a9e4bcf6509a7f39789f515ab8f92ddbcbd414d940e93")),
                new ECPoint(
                    hex("32c4ae2c1f1981195f9904466a39c9948fe30bbff2660be1715a4589334c74c7"),
                    hex("bc3736a2f4f6779c59bdcee36b692153d0a9877cc62a474002df32e52139f0a0")),
                hex("fffffffeffffffffffffffffffffffff7203df6b21c6052b53bbf40939d54123"),
                1);
        }

        private static BigInteger hex(String value)
        {
            // Each string is parsed as unsigned hexadecimal; a malformed one would throw
            // NumberFormatException while the static field is initialised.
            return new BigInteger(value, 16);
        }

        /**
         * These four getters read back from the stored curve and generator, so they return exactly
         * the values passed to the constructor.
         */
        public BigInteger getA()
        {
            return getCurve().getA();
        }

        public BigInteger getB()
        {
            return getCurve().getB();
        }

        public BigInteger getGx()
        {
            return getGenerator().getAffineX();
        }

        public BigInteger getGy()
        {
            return getGenerator().getAffineY();
        }
    }
}
