/*
 * Has the same fields, order and size checks as SM2_CIPHER. This is the type that SM2Encrypt and
 * SM2Decrypt in Pkcs7Library take.
 */
package com.rentetia.pkcs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SM2_CIPHER_PTR_struct extends Structure {

	public byte[] c1 = new byte[64]; 
	public byte[] c2 = new byte[1024]; 
	public byte[] c3 = new byte[32]; 
	public short  nCipherLen;

	public SM2_CIPHER_PTR_struct() {
		super();
	}

	/**
	 * nCipherLen is placed first in native memory even though it is declared last.
	 */
	@Override
	protected List<String> getFieldOrder() {	
		return Arrays.asList("nCipherLen","c1","c2","c3");
	}

	/**
	 * c1, c2 and c3 must have exactly 64, 1024 and 32 bytes, or an IllegalArgumentException is
	 * thrown. The caller's arrays are kept, not copied.
	 */
	public SM2_CIPHER_PTR_struct(short m_nCipherLen,byte[] m_c1, byte[] m_c2, byte[] m_c3) {
		super();
		this.nCipherLen = m_nCipherLen;
		if (m_c1.length != this.c1.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.c1 = m_c1;
		if (m_c2.length != this.c2.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.c2 = m_c2;
		if (m_c3.length != this.c3.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.c3 = m_c3;
	}

	public static class ByReference extends SM2_CIPHER_PTR_struct implements Structure.ByReference
	{
		
	};

	public static class ByValue extends SM2_CIPHER_PTR_struct implements Structure.ByValue
	{
		
	};

}
