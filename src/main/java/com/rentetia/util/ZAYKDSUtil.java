/*
 * Fills an ECCrefPublicKey from the last 64 bytes of an encoded key, writing each 32-byte
 * coordinate at offset 32.
 */
package com.rentetia.util;

import com.rentetia.mmk.ECCrefPublicKey;

public class ZAYKDSUtil {

	/**
	 * 证书公钥(...||x||y)转ECCrefPublicKey：取最后64字节，x、y放在偏移32处
	 */
	public static void ZAYKSDFDEVICECCrefPublicKeyDecoder(byte[] pub, ECCrefPublicKey key) {
		key.bits = 256;
		System.arraycopy(pub, pub.length - 64, key.x, 32, 32);
		System.arraycopy(pub, pub.length - 32, key.y, 32, 32);
	}
}
