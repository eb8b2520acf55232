package com.rentetia.util;

import com.rentetia.socket.ZAYKJceGlobal;

import java.security.SecureRandom;

public class DataTypeChange {

	/**
	 * PKCS#1 v1.5 填充
	 * @param type ZAYKJceGlobal.PKCSSIGN: 00 01 FF..FF 00 data；ZAYKJceGlobal.PKCSENC: 00 02 非零随机数 00 data
	 * @param data 待填充数据
	 * @param len  填充后长度（模长）
	 * @return 填充结果，data长度超过len-11时返回null
	 */
	public static byte[] pad(int type, byte[] data, int len) {
		if (data == null || data.length > len - 11) {
			return null;
		}
		byte[] out = new byte[len];
		int psLen = len - data.length - 3;
		out[1] = (byte) type;
		if (type == ZAYKJceGlobal.PKCSSIGN) {
			for (int i = 0; i < psLen; i++) {
				out[2 + i] = (byte) 0xFF;
			}
		} else {
			SecureRandom random = new SecureRandom();
			byte[] b = new byte[1];
			for (int i = 0; i < psLen; i++) {
				do {
					random.nextBytes(b);
				} while (b[0] == 0);
				out[2 + i] = b[0];
			}
		}
		System.arraycopy(data, 0, out, len - data.length, data.length);
		return out;
	}
}
