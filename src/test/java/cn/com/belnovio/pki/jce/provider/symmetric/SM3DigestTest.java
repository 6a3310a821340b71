/*
 * Checks SM3Digest against two known digests, of a three-byte message and a 64-byte one, hashing
 * each twice on the same instance.
 */
package cn.com.belnovio.pki.jce.provider.symmetric;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class SM3DigestTest {

    // Each sample runs twice on one digest, so doFinal must also reset it.
    @Test
    public void givesTheStandardSamples()
    {
        SM3Digest digest = new SM3Digest();
        String abcd = "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd";

        for (int i = 0; i != 2; i++)
        {
            // "abc" fits in one block: three bytes, the 0x80 pad byte, zero words and the bit
            // count 24 in words 14 and 15.
            assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", hash(digest, "abc"));
            // Sixty-four bytes fill a whole block, so padding and length need a second block and
            // processBlock runs twice per digest.
            assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732", hash(digest, abcd));
        }
    }

    private static String hash(SM3Digest digest, String message)
    {
        byte[] out = new byte[digest.getDigestSize()];

        digest.update(message.getBytes(), 0, message.length());
        digest.doFinal(out, 0);

        return new String(Hex.encode(out));
    }
}
