/*
 * Decrypts a private key D that callers hold under SM4-ECB. The 16-byte protection key is read
 * from a system property on every call, so setting or clearing the property takes effect
 * immediately. Bad ciphertext, or a missing or malformed key, is logged as an error and gives
 * null.
 */
package com.rentetia.api;

import com.rentetia.debug.ZAYKLog;
import com.rentetia.socket.ZAYKJceGlobal;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class SM4Module {

    /**
     * 私钥D的保护密钥（SM4-ECB，16字节）取自此系统属性，值为32位十六进制
     */
    static final String PROTECT_KEY_PROPERTY = "zayk.protectKey";

    /**
     * 解密被保护的私钥D
     * @param encD SM4-ECB加密的私钥，长度须为16的整数倍
     * @return 私钥明文，失败（含未设置保护密钥）返回null
     */
    public static byte[] PRIDEC(byte[] encD) {
        String protectKey = System.getProperty(PROTECT_KEY_PROPERTY, "");
        // An unset property falls back to the empty string and fails the 32-hex-digit check. So
        // does any ciphertext that is not a whole number of 16-byte blocks.
        if (encD == null || encD.length == 0 || encD.length % 16 != 0 || !protectKey.matches("[0-9a-fA-F]{32}")) {
            ZAYKLog.JCE_LOG("----------------->SM4Module.PRIDEC encD or " + PROTECT_KEY_PROPERTY + " ERR", ZAYKJceGlobal.JCE_LOG_ERR);
            return null;
        }
        SM4Engine engine = new SM4Engine();
        engine.init(false, new KeyParameter(Hex.decode(protectKey)));
        byte[] D = new byte[encD.length];
        // In ECB each 16-byte block is decrypted on its own to the same offset, so a 32-byte D
        // takes two calls; no padding is removed.
        for (int i = 0; i < encD.length; i += 16) {
            engine.processBlock(encD, i, D, i);
        }
        return D;
    }
}
