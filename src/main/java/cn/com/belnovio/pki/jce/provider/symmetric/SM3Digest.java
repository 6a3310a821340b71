/*
 * Computes SM3 digests on top of GeneralDigest, which collects bytes into 32-bit words and calls
 * processWord for each; at finish it pads, then calls processLength and processBlock. Every full
 * 16-word block is expanded to 68 words and run through 64 rounds that update the eight-word
 * chaining state V. doFinal writes V big-endian and then resets, so the same instance can hash the
 * next message.
 */
package cn.com.belnovio.pki.jce.provider.symmetric;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.util.Pack;

/**
 * SM3 (GB/T 32905). GeneralDigest buffers the input and pads the last block, as for SHA-256.
 */
public class SM3Digest extends GeneralDigest {
    private static final int DIGEST_LENGTH = 32;
    private static final int[] IV =
        {
            0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
            0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e
        };

    /**
     * V starts as IV after reset and absorbs each block's round output; after the last block it is
     * the digest.
     */
    private int[] V = new int[8];
    // W[0..15] is the block being filled, the rest its message expansion
    private int[] W = new int[68];
    /**
     * Number of words already placed in W[0..15] for the current block.
     */
    private int wOff;

    public SM3Digest()
    {
        reset();
    }

    public String getAlgorithmName()
    {
        return "SM3";
    }

    public int getDigestSize()
    {
        return DIGEST_LENGTH;
    }

    protected void processWord(byte[] in, int inOff)
    {
        W[wOff] = Pack.bigEndianToInt(in, inOff);

        if (++wOff == 16)
        {
            processBlock();
        }
    }

    protected void processLength(long bitLength)
    {
        // With 15 words used there is no room for the two length words, so that block is processed
        // and the length goes into a fresh, zeroed block.
        if (wOff > 14)
        {
            processBlock();
        }

        // The 64-bit bit count fills words 14 and 15 high word first; for "abc" the count 24 gives
        // W[14] = 0 and W[15] = 24.
        W[14] = (int)(bitLength >>> 32);
        W[15] = (int)bitLength;
    }

    public int doFinal(byte[] out, int outOff)
    {
        finish();

        for (int i = 0; i != 8; i++)
        {
            Pack.intToBigEndian(V[i], out, outOff + 4 * i);
        }

        // Resetting after output makes the next update start a new message.
        reset();

        return DIGEST_LENGTH;
    }

    public void reset()
    {
        super.reset();

        System.arraycopy(IV, 0, V, 0, 8);
        Arrays.fill(W, 0);
        wOff = 0;
    }

    protected void processBlock()
    {
        // Words 16 to 67 are derived from earlier words; the rounds read W[j + 4] up to W[67] at j
        // = 63, which is why 68 words are kept.
        for (int j = 16; j != 68; j++)
        {
            W[j] = p1(W[j - 16] ^ W[j - 9] ^ Integer.rotateLeft(W[j - 3], 15))
                ^ Integer.rotateLeft(W[j - 13], 7) ^ W[j - 6];
        }

        int a = V[0], b = V[1], c = V[2], d = V[3], e = V[4], f = V[5], g = V[6], h = V[7];

        for (int j = 0; j != 64; j++)
        {
            int a12 = Integer.rotateLeft(a, 12);
            // rotateLeft uses only the low five bits of the distance, so at j = 32 the constant is
            // rotated by 0.
            int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(j < 16 ? 0x79cc4519 : 0x7a879d8a, j), 7);
            // Rounds 0 to 15 XOR three words; later rounds use the majority function here and the
            // choice function in tt2.
            int tt1 = (j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c)) + d + (ss1 ^ a12) + (W[j] ^ W[j + 4]);
            int tt2 = (j < 16 ? e ^ f ^ g : (e & f) | (~e & g)) + h + ss1 + W[j];

            d = c;
            c = Integer.rotateLeft(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = Integer.rotateLeft(f, 19);
            f = e;
            e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
        }

        // The new state is the old state XOR the round output, not their sum.
        V[0] ^= a;
        V[1] ^= b;
        V[2] ^= c;
        V[3] ^= d;
        V[4] ^= e;
        V[5] ^= f;
        V[6] ^= g;
        V[7] ^= h;

        wOff = 0;
        // processLength writes only words 14 and 15, and padding stops at a word boundary, so the
        // words between the last message word and word 14 must already be zero.
        Arrays.fill(W, 0, 16, 0);
    }

    private static int p1(int x)
    {
        return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
    }
}
