/*
 * Truncates an int to one byte, so 0x1234 becomes 0x34.
 */
package com.rentetia.util;

public class BitOperator {

	/**
	 * int转1字节数组（取低字节）
	 */
	public static byte[] integerTo1Bytes(int value) {
		return new byte[] { (byte) (value & 0xFF) };
	}
}
