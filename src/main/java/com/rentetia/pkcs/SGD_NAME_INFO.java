/*
 * Native layout of the name record passed to encodeReqInfo and encodeReqInfo_RSA in Pkcs7Library.
 * JNA places the fields in the getFieldOrder sequence, with each text buffer followed by its
 * lengths.
 */
package com.rentetia.pkcs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SGD_NAME_INFO extends Structure {

	/**
	 * dn_c, dn_s and dn_l each take up to SGD_MAX_NAME_SIZE (256) bytes, but their length is a
	 * single byte, which as an unsigned value can count only to 255.
	 */
	public byte[] dn_c = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE];             // 国家 C,一般为'CN'
	public byte[] dn_c_len = new byte[1];

	public byte[] dn_s = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE];             // 省 S
	public byte[] dn_s_len = new byte[1];

	public byte[] dn_l = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE];             // Locate L
	public byte[] dn_l_len = new byte[1];

	/**
	 * dn_o and dn_ou take five times 256, or 1280 bytes, with five int lengths. dn_cn and dn_email
	 * take 512 bytes with two.
	 */
	public byte[] dn_o = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE*5];          // 公司名称 O
	public int[]  dn_o_len = new int[5];

	public byte[] dn_ou = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE*5];         // 部门名称 OU
	public int[]  dn_ou_len = new int[5];

	public byte[] dn_cn = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE*2];         // CN
	public int[]  dn_cn_len = new int[2];

	public byte[] dn_email = new byte[Pkcs7Library.SGD_MAX_NAME_SIZE*2];
	public int[]  dn_email_len = new int[2];

	@Override
	protected List<String> getFieldOrder() {	
		return Arrays.asList("dn_c","dn_c_len","dn_s","dn_s_len","dn_l","dn_l_len","dn_o","dn_o_len"
				,"dn_ou","dn_ou_len","dn_cn","dn_cn_len","dn_email","dn_email_len");
	}
	
	public static class ByReference extends SGD_NAME_INFO implements Structure.ByReference
	{
		
	};

	public static class ByValue extends SGD_NAME_INFO implements Structure.ByValue
	{
		
	};

}
