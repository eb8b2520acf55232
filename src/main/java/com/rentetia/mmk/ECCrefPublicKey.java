/*
 * JNA struct for an ECC public key: a bit length, then fixed-length x and y coordinate arrays.
 */
package com.rentetia.mmk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPublicKey extends Structure {
public int bits;
public byte[] x = new byte[ZAYKSDFLibrary.ECCref_MAX_LEN];
public byte[] y = new byte[ZAYKSDFLibrary.ECCref_MAX_LEN];

    //申明变量的顺序
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("bits", "x", "y");
    }
}
