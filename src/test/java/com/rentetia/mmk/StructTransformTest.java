/*
 * Checks how StructTransform converts between flat byte arrays and the card's ECC signature and
 * cipher structures. Each 32-byte value sits in the upper half of a 64-byte field, with zeros
 * below it. M is stored unshifted, and C's length goes into L. Every conversion must round-trip,
 * and null or too-short input must give null.
 */
package com.rentetia.mmk;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StructTransformTest {

    /**
     * Fills len bytes counting up from start; the lengths used here stay below 256, so no values
     * repeat.
     */
    private static byte[] seq(int len, int start) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (start + i);
        }
        return b;
    }

    @Test
    void signatureRoundTripKeepsOffset32Layout() {
        byte[] rs = seq(64, 1);
        ECCSignature sig = StructTransform.ZAYK_ByteToSignStruct(rs);
        for (int i = 0; i < 32; i++) {
            assertEquals(0, sig.r[i]);
            assertEquals(0, sig.s[i]);
            assertEquals(rs[i], sig.r[32 + i]);
            assertEquals(rs[32 + i], sig.s[32 + i]);
        }
        assertArrayEquals(rs, StructTransform.ZAYK_SignStructToByte(sig));
    }

    @Test
    void cipherRoundTripKeepsOffset32Layout() {
        byte[] data = seq(96 + 20, 1);
        ZAYKDEVICEECCCipher c = StructTransform.ZAYK_ByteToECCCipher(data);
        // L is the length of C, that is the total length minus the 96 bytes of x, y and M: 116 -
        // 96 = 20.
        assertEquals(20, c.L);
        assertEquals(0, c.x[31]);
        assertEquals(data[0], c.x[32]);
        assertEquals(data[32], c.y[32]);
        // Unlike x and y, M is copied from offset 64 into M[0] onward, with no shift to the upper
        // half.
        assertEquals(data[64], c.M[0]);
        assertEquals(data[96], c.C[0]);
        assertArrayEquals(data, StructTransform.ZAYK_ECCCipherToByte(c));
    }

    @Test
    void nullAndShortInputGiveNull() {
        assertNull(StructTransform.ZAYK_SignStructToByte(null));
        assertNull(StructTransform.ZAYK_ByteToSignStruct(null));
        assertNull(StructTransform.ZAYK_ByteToSignStruct(new byte[63]));
        assertNull(StructTransform.ZAYK_ECCCipherToByte(null));
        assertNull(StructTransform.ZAYK_ByteToECCCipher(null));
        assertNull(StructTransform.ZAYK_ByteToECCCipher(new byte[95]));
    }
}
