/*
 * JNA struct for an RSA private key; each array has a fixed length from ZAYKSDFLibrary, so the
 * native layout does not depend on the key size.
 */
package com.rentetia.mmk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPrivateKey extends Structure {
public int bits;
public byte[] m = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];
public byte[] e = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];
public byte[] d = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];
public byte[] prime = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];    // prime[2][128]
public byte[] pexp = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];     // pexp[2][128]
public byte[] coef = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN / 2];

    //申明变量的顺序
    @Override
    protected List<String> getFieldOrder() {
        // This field order fixes the native layout, so reordering it breaks the struct.
        return Arrays.asList("bits", "m", "e", "d", "prime", "pexp", "coef");
    }
}
