/*
 * JNA struct that holds an ECC signature as two fixed-length byte arrays, r then s.
 */
package com.rentetia.mmk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCSignature extends Structure {
public byte[] r = new byte[ZAYKSDFLibrary.ECCref_MAX_LEN];
public byte[] s = new byte[ZAYKSDFLibrary.ECCref_MAX_LEN];

    //申明变量的顺序
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("r", "s");
    }
}
