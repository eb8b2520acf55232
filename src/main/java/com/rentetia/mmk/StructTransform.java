/*
 * Converts ECC signature and ciphertext structures to flat byte arrays and back. Each 32-byte
 * coordinate sits in the upper half, from offset 32, of its 64-byte field. Null input, or input
 * shorter than the fixed layout, returns null.
 */
package com.rentetia.mmk;

public class StructTransform {
	public static byte[] ZAYK_SignStructToByte(ECCSignature signStruct){
		if(signStruct == null){
			return null;
		}
		byte[] rs = new byte[64];
		// Only bytes 32 to 63 of r and s are copied, so each field must hold at least 64 bytes or
		// arraycopy throws; the result is r followed by s.
		System.arraycopy(signStruct.r, 32, rs, 0, 32);
		System.arraycopy(signStruct.s, 32, rs, 32, 32);
		return rs;		
	}
	
	public static ECCSignature ZAYK_ByteToSignStruct(byte[] rs){
		if(rs == null){
			return null;
		}
		if(rs.length !=64){
			return null;
		}
		ECCSignature signStruct = new ECCSignature();
		
		System.arraycopy(rs, 0, signStruct.r, 32, 32);
	
		System.arraycopy(rs, 32, signStruct.s, 32, 32);
		
		return signStruct;				
	}

	public static byte[] ZAYK_ECCCipherToByte(ZAYKDEVICEECCCipher cipherStruct){
		if(cipherStruct == null){
			return null;
		}
		// Layout is x, then y, then M, then L bytes of C. For example, L = 16 gives a 112-byte
		// array.
		byte[] outData = new byte[96+cipherStruct.L];
		System.arraycopy(cipherStruct.x, 32, outData, 0, 32);
		System.arraycopy(cipherStruct.y, 32, outData, 32, 32);
		System.arraycopy(cipherStruct.M, 0, outData, 64, 32);
		System.arraycopy(cipherStruct.C, 0, outData, 96, cipherStruct.L);
		return outData;
	
	}
	
	public static ZAYKDEVICEECCCipher ZAYK_ByteToECCCipher(byte[] data){
		if(data == null){
			return null;
		}
		if(data.length<96){
			return null;
		}
		ZAYKDEVICEECCCipher cipherStruct = new ZAYKDEVICEECCCipher();
		System.arraycopy(data, 0, cipherStruct.x, 32, 32);
		System.arraycopy(data, 32, cipherStruct.y, 32, 32);
		System.arraycopy(data, 64, cipherStruct.M, 0, 32);
		// Everything after the 96-byte header is ciphertext: a 100-byte input gives L = 4, and C
		// must hold at least L bytes.
		cipherStruct.L = data.length - 96;
		System.arraycopy(data, 96, cipherStruct.C, 0, cipherStruct.L);
		return cipherStruct;
		
	}
}
