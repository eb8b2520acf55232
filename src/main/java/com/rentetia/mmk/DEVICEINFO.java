/*
 * JNA mapping of a native device-info struct, laid out in the order that getFieldOrder returns.
 */
package com.rentetia.mmk;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class DEVICEINFO extends Structure {
public byte[] IssuerName = new byte[40];
public byte[] DeviceName = new byte[16];
public byte[] DeviceSerial = new byte[16];
public int DeviceVersion;
public int StandardVersion;
public int[] AsymAlgAbility = new int[2];
public int SymAlgAbility;
public int HashAlgAbility;
public int BufferSize;

    //申明变量的顺序
    @Override
    protected List<String> getFieldOrder() {
        // This list must name every public field in the native struct's order, or the memory
        // layout will not line up.
        return Arrays.asList("IssuerName", "DeviceName", "DeviceSerial", "DeviceVersion", "StandardVersion",
                "AsymAlgAbility", "SymAlgAbility", "HashAlgAbility", "BufferSize");
    }
}
