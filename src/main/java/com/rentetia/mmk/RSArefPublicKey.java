/*
 * JNA struct for an RSA public key: a bit length, then the fixed-length arrays m and e.
 */
package com.rentetia.mmk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class RSArefPublicKey extends Structure {
public int bits;
public byte[] m = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];
public byte[] e = new byte[ZAYKSDFLibrary.RAS_KEY_BYTE_LEN];

    //申明变量的顺序
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("bits", "m", "e");
    }
}
