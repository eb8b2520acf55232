/*
 * Mirrors a native structure for JNA. getFieldOrder fixes the memory order x, y, M, L, C, and the
 * preset arrays fix the member sizes at 64, 64, 32 and 136 bytes. ByReference and ByValue choose
 * whether it is passed as a pointer or as a copy.
 */
package com.rentetia.pkcs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ECCCipher extends Structure {

	public byte[] x = new byte[64];
	public byte[] y = new byte[64];
	public byte[] M = new byte[32];
	public int L;
	public byte[] C = new byte[136]; 
	public ECCCipher() {
		super();
	}
	@Override
	protected List<String> getFieldOrder() {	
		return Arrays.asList("x","y","M","L","C");
	}

	/**
	 * Arrays of any other length are refused, because JNA lays out memory from the arrays actually
	 * held. L is not checked, and the arrays are kept rather than copied.
	 */
	public ECCCipher(byte[] m_x, byte[] m_y, byte[] m_M, int m_L, byte[] m_C) {
		super();
		if (m_x.length != this.x.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.x = m_x;
		if (m_y.length != this.y.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.y = m_y;
		if (m_M.length != this.M.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.M = m_M;
		this.L = m_L;
		if (m_C.length != this.C.length)
			throw new IllegalArgumentException("Wrong array size !");
		this.C = m_C;
	}


	public static class ByReference extends ECCCipher implements Structure.ByReference
	{
		
	};

	public static class ByValue extends ECCCipher implements Structure.ByValue
	{
		
	};

}
