/*
 * JNA structure matching a native ECC private key. It holds an int bit length, then a 64-byte D
 * buffer (twice ECC_KEY_BYTE_LEN), laid out in the order getFieldOrder gives.
 */
package com.rentetia.mmk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCrefPrivateKey extends Structure {
public int bits;
public byte[] D = new byte[ZAYKSDFLibrary.ECC_KEY_BYTE_LEN*2];

    //申明变量的顺序
    @Override
    protected List<String> getFieldOrder() {
        // JNA lays out native memory in exactly this order, so reordering these names changes the
        // layout the library reads.
        return Arrays.asList("bits", "D");
    }

    // 结构体指针
    public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {}

    // 结构体值
    public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {}
}
