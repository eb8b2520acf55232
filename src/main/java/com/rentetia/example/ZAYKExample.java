/*
 * Runs a round trip on the card: it prints random bytes, signs an SM3 digest and verifies it, then
 * encrypts and decrypts a string, all with key index 1.
 */
package com.rentetia.example;

import com.rentetia.api.ZAYKMMKApi;
import com.rentetia.socket.ZAYKJceGlobal;
import org.bouncycastle.util.encoders.Hex;

/**
 * README的示例：随机数，用密码卡1号SM2密钥签名验签、加密解密
 */
public class ZAYKExample {

    public static void main(String[] args) {
        System.out.println("random:    " + Hex.toHexString(ZAYKMMKApi.ZAYK_GenerateRandom(16)));

        byte[] digest = ZAYKMMKApi.SDF_Hash(ZAYKJceGlobal.SGD_SM3, 1, null, "hello".getBytes());
        // The signature covers the digest, not the raw text, so verifying needs that same digest.
        byte[] signature = ZAYKMMKApi.ZAYK_sign_ECC(1, null, digest);
        System.out.println("signature: " + Hex.toHexString(signature));
        System.out.println("verify:    " + ZAYKMMKApi.ZAYK_ExternalVerify_ECC(1, null, digest, signature));

        byte[] cipher = ZAYKMMKApi.ZAYK_Encrypt_ECC(1, null, "hello, card".getBytes());
        System.out.println("encrypted: " + Hex.toHexString(cipher));
        System.out.println("decrypted: " + new String(ZAYKMMKApi.ZAYK_Decrypt_ECC(1, null, cipher)));
    }
}
