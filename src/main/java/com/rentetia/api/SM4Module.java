package com.rentetia.api;

import com.rentetia.debug.ZAYKLog;
import com.rentetia.socket.ZAYKJceGlobal;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SM4Module {

    /**
     * 私钥D的保护密钥（SM4-ECB）
     */
    static final byte[] PROTECT_KEY = {
            0x5A, 0x41, 0x59, 0x4B, 0x2D, 0x50, 0x52, 0x49,
            0x2D, 0x4B, 0x45, 0x59, 0x2D, 0x53, 0x4D, 0x34 };

    /**
     * 解密被保护的私钥D
     * @param encD SM4-ECB加密的私钥，长度须为16的整数倍
     * @return 私钥明文，失败返回null
     */
    public static byte[] PRIDEC(byte[] encD) {
        if (encD == null || encD.length == 0 || encD.length % 16 != 0) {
            ZAYKLog.JCE_LOG("----------------->SM4Module.PRIDEC encD ERR", ZAYKJceGlobal.JCE_LOG_ERR);
            return null;
        }
        SM4Engine engine = new SM4Engine();
        engine.init(false, new KeyParameter(PROTECT_KEY));
        byte[] D = new byte[encD.length];
        for (int i = 0; i < encD.length; i += 16) {
            engine.processBlock(encD, i, D, i);
        }
        return D;
    }
}
