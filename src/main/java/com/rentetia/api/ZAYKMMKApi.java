/*
 * Wraps a cryptographic device reached through numbered sessions, turning its SDF calls for SM2,
 * SM3, SM4 and RSA into byte-array methods. On top of those calls it builds PKCS#10 requests,
 * PKCS#7 signed data and PKCS#7 envelopes. The device methods take a session index from
 * ZAYKSocketService, call ZAYKSDFLibrary with the matching entry of ZAYKJceGlobal.ZAYK_Session,
 * and hand the index back before returning, so a session is held only for one call. The
 * higher-level methods chain the low-level wrappers in a fixed order: get the public key, hash
 * with SM3 and that key, sign, then pass the result to Pkcs7Library for DER encoding. Failures are
 * mostly reported as null or an int code and logged through ZAYKLog.
 */
package com.rentetia.api;

import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.rentetia.debug.ZAYKLog;
import com.rentetia.mmk.ECCSignature;
import com.rentetia.mmk.ECCrefPrivateKey;
import com.rentetia.mmk.ECCrefPublicKey;
import com.rentetia.mmk.RSArefPrivateKey;
import com.rentetia.mmk.RSArefPublicKey;
import com.rentetia.mmk.ZAYKDEVICEECCCipher;
import com.rentetia.mmk.ZAYKSDFLibrary;
import com.rentetia.pkcs.CertInfos;
import com.rentetia.pkcs.Pkcs7Library;
import com.rentetia.pkcs.SGD_NAME_INFO;
import com.rentetia.socket.ZAYKJceGlobal;
import com.rentetia.socket.ZAYKSocketService;
import com.rentetia.util.BitOperator;
import com.rentetia.util.DataTypeChange;
import com.rentetia.util.ZAYKDSUtil;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Has no fields and all methods are static. The only shared state it touches is the session table
 * ZAYKJceGlobal.ZAYK_Session, indexed by the numbers ZAYKSocketService hands out.
 */
public class ZAYKMMKApi {

    /**
     * 生成随机数
     * @param uiLength 随机数长度，字节为单位
     * @return 成功返回随机数，失败返回null
     */
    public static byte[] ZAYK_GenerateRandom(int uiLength) {
        // Fills uiLength bytes from the device random source and returns them, or null when no
        // session is free, the device reports an error, or the native call throws.
        int rv = 0;
        int sessionIndex = 0;
        // The output buffer is sized before any check and outside the try, so a negative uiLength
        // throws NegativeArraySizeException straight to the caller.
        byte[] decOut = new byte[uiLength];

        ZAYKLog.JCE_LOG("============>SDF_GenerateRandom  start", 0);

        // A negative index means no device session could be taken. Nothing has been acquired yet,
        // so this path returns without a release.
        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_GenerateRandom ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }
        try {
            // decOut is filled in place by the device, and uiLength is both the requested count
            // and the buffer size, so the two cannot disagree.
            rv = ZAYKSDFLibrary.SDF_GenerateRandom(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiLength, decOut);
            // The session is released right after the device call and before rv is checked, so the
            // success and error paths have both already given it back.
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_GenerateRandom SDF_GenerateRandom ERR", rv);
                return null;
            }
            ZAYKLog.JCE_LOG("============>SDF_GenerateRandom  end", 0);

            return decOut;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_GenerateRandom Exp=" + e.getMessage(), 0);
            // An exception thrown by the native call skips the release inside the try, so the
            // release is repeated here.
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    /**
     * SM2密钥对导入
     * @param index 密码机内密钥索引，须大于0
     * @param uiAlgID 算法标识
     * @param keyData 密钥对，Publicx+Publicy+加密的D，共96字节
     * @return 错误返回错误码，成功返回0
     */
    public static int ZAYK_ImportKeyPair_ECC(int index, int uiAlgID, byte[] keyData) {
        // Splits keyData into x, y and an encrypted private scalar, decrypts the scalar locally
        // with SM4Module.PRIDEC, and asks the device to store the pair at index under uiAlgID. It
        // returns SGD_PARA_ERR for a bad length, index or decryption, SGD_SELECT_SESSION_ERR when
        // no session is free, and SGD_OPER_EXP_ERR on an exception. Otherwise it returns the
        // device code.
        int rv = 0;
        int sessionIndex = 0;
        ECCrefPublicKey pucPublicKey = new ECCrefPublicKey();
        ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();

        ZAYKLog.JCE_LOG("============>ZAYK_ImportKeyPair_ECC  start", 0);

        // Exactly 96 bytes are accepted: bytes 0-31 are x, 32-63 are y and 64-95 the encrypted D.
        // A null keyData throws NullPointerException here, before any session is taken.
        if (keyData.length != (32 + 32 + 32)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_ImportKeyPair_ECC keyData ERR len=" + keyData.length, 0);
            return ZAYKJceGlobal.SGD_PARA_ERR;
        }

        // Index 0 is refused here. Elsewhere in this class an index of 0 selects an external key
        // rather than a device slot.
        if (index < 1) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_ImportKeyPair_ECC index ERR index=" + index, 0);
            return ZAYKJceGlobal.SGD_PARA_ERR;
        }

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_ImportKeyPair_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return ZAYKJceGlobal.SGD_SELECT_SESSION_ERR;
        }

        // Both structures declare a 256-bit key. Each 32-byte value is written at offset 32 of its
        // array, the position used for every SM2 structure in this class.
        pucPublicKey.bits = 256;
        pucPrivateKey.bits = 256;
        System.arraycopy(keyData, 0, pucPublicKey.x, 32, 32);
        System.arraycopy(keyData, 32, pucPublicKey.y, 32, 32);

        byte[] encD = new byte[32];
        System.arraycopy(keyData, 64, encD, 0, 32);
        // PRIDEC turns the 32 encrypted bytes into the raw scalar. A null result means decryption
        // failed, and the session already taken must be given back before returning.
        byte[] D = SM4Module.PRIDEC(encD);
        if (D == null) {
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            ZAYKLog.JCE_LOG("----------------->ZAYK_ExportKeyPair_ECC PRIENC ERR", rv);
            return ZAYKJceGlobal.SGD_PARA_ERR;
        }

        // Only the first 32 bytes of D are copied, at offset 32 like the coordinates.
        System.arraycopy(D, 0, pucPrivateKey.D, 32, 32);

        try {
            rv = ZAYKSDFLibrary.SDF_ImportKeyPair_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], index, uiAlgID, pucPrivateKey, pucPublicKey);
            // The session is released on both outcomes before returning, and a failing device code
            // is handed back unchanged.
            if (rv == 0) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("============>ZAYK_ImportKeyPair_ECC  end", 0);
                return 0;
            } else {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->ZAYK_ImportKeyPair_ECC SDF_ImportKeyPair_ECC ERR", rv);
                return rv;
            }
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_ImportKeyPair_ECC Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return ZAYKJceGlobal.SGD_OPER_EXP_ERR;
        }
    }

    /**
     * ECC公钥加密
     * @param uiISKIndex 非0密码机内非对称密钥索引。为0使用外部公钥密钥
     * @param keyData 外部公钥，Publicx+Publicy，64字节
     * @param pucData 明文
     * @return 加密数据，加密失败返回null
     * 格式为x(32)+y(32)+M(32)+C
     */
    public static byte[] ZAYK_Encrypt_ECC(int uiISKIndex, byte[] keyData, byte[] pucData) {

        // Chooses between a device key (uiISKIndex non-zero) and the 64-byte external public key,
        // encrypts with SGD_SM2_3, and flattens the cipher structure into x||y||M||C.
        ECCrefPublicKey pucPublicKey = new ECCrefPublicKey();
        int rv = 0;

        ZAYKLog.JCE_LOG("============>ZAYK_Encrypt_ECC  start", 0);

        // keyData is demanded only when the index is zero or negative; with a positive index it
        // may be null. A negative index with non-null keyData passes both checks and, being
        // non-zero, takes the device-key branch below.
        if ((uiISKIndex <= 0) && (keyData == null)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC mode==0&&keyData==null", 0);
            return null;
        }

        // The external key must be 64 bytes: x in bytes 0-31, then y in bytes 32-63.
        if (uiISKIndex == 0 && keyData.length != (32 + 32)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC keyData ERR len=" + keyData.length, 0);
            return null;
        }

        int sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        ZAYKDEVICEECCCipher pucEncData = new ZAYKDEVICEECCCipher();

        try {
            // Any non-zero index, negative ones included, selects the key stored in the device.
            if (uiISKIndex != 0) {
                // pucData.length is evaluated inside the try, so a null plaintext becomes an
                // exception caught below and a null result.
                rv = ZAYKSDFLibrary.SDF_InternalEncrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiISKIndex, ZAYKJceGlobal.SGD_SM2_3, pucData, pucData.length, pucEncData);
                if (rv != 0) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC SDF_InternalEncrypt_ECC ERR", rv);
                    return null;
                }
            } else {
                // The external key is assembled only on this branch. bits = 256 and the
                // coordinates go at offset 32, as in the other SM2 structures.
                pucPublicKey.bits = 256;
                System.arraycopy(keyData, 0, pucPublicKey.x, 32, 32);
                System.arraycopy(keyData, 32, pucPublicKey.y, 32, 32);
                rv = ZAYKSDFLibrary.SDF_ExternalEncrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_3, pucPublicKey, pucData, pucData.length, pucEncData);
                if (rv != 0) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC SDF_ExternalEncrypt_ECC ERR", rv);
                    return null;
                }
            }

            // Reached only when the chosen branch succeeded. Each failure path above released the
            // session itself before returning.
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);

            // The result length is 96 plus the ciphertext length L reported by the device; with L
            // = 16 the array is 112 bytes. x and y are read from offset 32 of their arrays, while
            // M and C are read from offset 0.
            byte[] result = new byte[32 + 32 + 32 + pucEncData.L];
            System.arraycopy(pucEncData.x, 32, result, 0, 32);
            System.arraycopy(pucEncData.y, 32, result, 32, 32);
            System.arraycopy(pucEncData.M, 0, result, 32 + 32, 32);
            System.arraycopy(pucEncData.C, 0, result, 32 + 32 + 32, pucEncData.L);

            ZAYKLog.JCE_LOG("============>ZAYK_Encrypt_ECC  end", 0);

            return result;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    /**
     * ECC私钥解密
     * @param uiISKIndex 非0密码机内非对称密钥索引，0使用外部私钥，
     * @param priData   加密的外部私钥,uiISKIndex=0时，长度32字节，否则可以为null
     * @param encData   密文，格式为x(32)+y(32)+M(32)+C
     * @return 返回解密数据，失败返回null
     */
    public static byte[] ZAYK_Decrypt_ECC(int uiISKIndex, byte[] priData, byte[] encData) {
        // Reverses the layout produced by ZAYK_Encrypt_ECC. The input is cut into x, y, M and C
        // and decrypted, either with a device key or with an external scalar that first passes
        // through PRIDEC. The plaintext is then cut to the length the device reports.
        int rv = 0;
        ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();
        ZAYKDEVICEECCCipher pucEncData = new ZAYKDEVICEECCCipher();
        int sessionIndex = 0;
        ZAYKLog.JCE_LOG("============>ZAYK_Decrypt_ECC  start", 0);

        // When uiISKIndex is non-zero, priData is ignored and may be null; encData is required in
        // every case.
        if ((uiISKIndex == 0 && priData == null) || (encData == null)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC (uiISKIndex==0&&priData==null)||encData==null", 0);
            return null;
        }
        if (uiISKIndex == 0 && (priData.length != 32)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC priData ERR len=" + priData.length, 0);
            return null;
        }

        // At least one ciphertext byte beyond the 96-byte header is needed, so 97 is the smallest
        // accepted length.
        if (encData.length < (32 + 32 + 32 + 1)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC encData ERR len=" + encData.length, 0);
            return null;
        }

        // The output buffer is as long as the whole input, so a 112-byte input offers 112 bytes of
        // room. The real plaintext length comes back in puiDataLength.
        byte[] pucDataOutput = new byte[encData.length];
        IntByReference puiDataLength = new IntByReference();

        System.arraycopy(encData, 0, pucEncData.x, 32, 32);
        System.arraycopy(encData, 32, pucEncData.y, 32, 32);
        System.arraycopy(encData, 32 + 32, pucEncData.M, 0, 32);
        // C receives everything after the header and L records its size: a 112-byte input gives L
        // = 16.
        System.arraycopy(encData, 32 + 32 + 32, pucEncData.C, 0, encData.length - 96);
        pucEncData.L = encData.length - 96;

        try {

            // Unlike the encrypt path, the session is taken inside the try. When acquisition
            // fails, this path returns without a release.
            sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
            if (sessionIndex < 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC ZAYK_GetHsmSessionIndex ERR", 0);
                return null;
            }

            if (uiISKIndex != 0) {

                // Both decrypt calls use SGD_SM2_3, the identifier the encrypt path uses, so
                // ciphertexts from ZAYK_Encrypt_ECC line up.
                rv = ZAYKSDFLibrary.SDF_InternalDecrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiISKIndex, ZAYKJceGlobal.SGD_SM2_3, pucEncData, pucDataOutput, puiDataLength);
                if (rv != 0) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC SDF_InternalDecrypt_ECC ERR", rv);
                    return null;
                }

            } else {

                pucPrivateKey.bits = 256;
                // priData holds the encrypted scalar; PRIDEC yields the plain one, which is then
                // placed at offset 32 of D.
                byte[] D = SM4Module.PRIDEC(priData);
                if (D == null) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC PRIDEC ERR", rv);
                    return null;
                }
                System.arraycopy(D, 0, pucPrivateKey.D, 32, 32);

                rv = ZAYKSDFLibrary.SDF_ExternalDecrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_3, pucPrivateKey, pucEncData, pucDataOutput, puiDataLength);
                if (rv != 0) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_Decrypt_ECC SDF_ExternalDecrypt_ECC ERR", rv);
                    return null;
                }
            }

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);

            // Only the first dataLen bytes of pucDataOutput are meaningful; the rest of the buffer
            // is dropped.
            int dataLen = puiDataLength.getValue();
            byte[] out = new byte[dataLen];
            System.arraycopy(pucDataOutput, 0, out, 0, dataLen);

            ZAYKLog.JCE_LOG("============>ZAYK_Decrypt_ECC  end", 0);

            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_Decrypt_ECC Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    /**
     * ECC私钥签名
     * @param uiISKIndex 非0密码机内非对称密钥索引，0使用外部私钥进行签名
     * @param priData 加密的外部私钥，uiISKIndex=0时，长度32字节，否则可以为null
     * @param pucData 待签名数据（明文hash）
     * @return 签名值r+s，失败返回null
     */
    public static byte[] ZAYK_sign_ECC(int uiISKIndex, byte[] priData, byte[] pucData) {
        // Signs a 32-byte digest with a device key or with an external scalar decrypted by PRIDEC,
        // and returns r||s as 64 bytes. No hashing happens here, so the caller passes the finished
        // digest.
        int rv = 0;
        ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();
        ECCSignature pucSignature = new ECCSignature();
        int sessionIndex = 0;
        ZAYKLog.JCE_LOG("============>ZAYK_sign_ECC  start", 0);

        // Fixed at 64 bytes: r fills bytes 0-31 and s fills bytes 32-63.
        byte[] result = new byte[64];

        if ((uiISKIndex == 0 && priData == null) || (pucData == null)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC (mode==0&&priData==null)||encData==null", 0);
            return null;
        }

        if (uiISKIndex == 0 && priData.length != 32) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC priData ERR len=" + priData.length, 0);
            return null;
        }

        // pucData must be exactly 32 bytes, the size of an SM3 digest. Any other length, including
        // empty input, is rejected before a session is taken.
        if (pucData.length != 32) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC pucData Err Len=" + pucData.length, 0);
            return null;
        }

        try {

            sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
            if (sessionIndex < 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC ZAYK_GetHsmSessionIndex ERR", 0);
                return null;
            }

            if (uiISKIndex != 0) {
                // The device-key call takes no algorithm identifier, while the external call below
                // passes SGD_SM2_1.
                rv = ZAYKSDFLibrary.SDF_InternalSign_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiISKIndex, pucData, pucData.length, pucSignature);
                if (rv != 0) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC SDF_InternalSign_ECC ERR", rv);
                    return null;
                }
            } else {
                pucPrivateKey.bits = 256;

                // The external branch decrypts the 32-byte priData first; a PRIDEC failure
                // releases the session and returns null.
                byte[] D = SM4Module.PRIDEC(priData);
                if (D == null) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC PRIDEC ERR", rv);
                    return null;
                }
                System.arraycopy(D, 0, pucPrivateKey.D, 32, 32);
                rv = ZAYKSDFLibrary.SDF_ExternalSign_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_1, pucPrivateKey, pucData, pucData.length, pucSignature);
                if (rv != 0) {
                    ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                    ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC SDF_ExternalSign_ECC ERR", rv);
                    return null;
                }
            }

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);

            // r and s are read from offset 32 of their arrays, matching how the structure stores
            // 256-bit values.
            System.arraycopy(pucSignature.r, 32, result, 0, 32);
            System.arraycopy(pucSignature.s, 32, result, 32, 32);

            ZAYKLog.JCE_LOG("============>ZAYK_sign_ECC index=" + uiISKIndex, 0);
            // The signature and the signed digest are written to the log in hex on every
            // successful call.
            ZAYKLog.JCE_LOG("============>ZAYK_sign_ECC SignData=" + new String(Hex.encode(result)), 0);
            ZAYKLog.JCE_LOG("============>ZAYK_sign_ECC pucData=" + new String(Hex.encode(pucData)), 0);
            ZAYKLog.JCE_LOG("============>ZAYK_sign_ECC  end", 0);

            return result;

        } catch (Exception e) {

            ZAYKLog.JCE_LOG("----------------->ZAYK_sign_ECC  errCode=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    /**
     * ECC公钥验签
     * @param index 非0密码机内非对称密钥索引，0使用外部公钥验签
     * @param pubData 外部公钥，index=0时使用，否则可以为null
     * @param inputData 明文Hash
     * @param signData r+s格式
     * @return 成功返回0,验签失败返回相关错误码
     */
    public static int ZAYK_ExternalVerify_ECC (int index, byte[] pubData, byte[] inputData, byte[] signData){
        // Verifies an r||s signature over a 32-byte digest, using either a device key (index
        // non-zero) or a 64-byte external public key. It returns 0 when the signature holds and
        // SGD_PARA_ERR for missing or mis-sized input. It returns SGD_SELECT_SESSION_ERR without a
        // session, the device code on a failed check, and SGD_OPER_EXP_ERR if the native call
        // throws.
        int rv = 0;
        int sessionIndex = 0;
        ECCrefPublicKey pucPublicKey = new ECCrefPublicKey();
        ECCSignature pucSignature = new ECCSignature();

        ZAYKLog.JCE_LOG("============>ZAYK_ExternalVerify_ECC  start", 0);

        // Both inputs are null-checked together; the else branch at the end handles either being
        // null.
        if ((inputData != null) && (signData != null)) {

            if (pubData == null && index == 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC pubData==null&&index==0", 0);
                return ZAYKJceGlobal.SGD_PARA_ERR;
            }
            // Sizes are fixed: a 32-byte digest and a 64-byte signature, split as r = bytes 0-31
            // and s = bytes 32-63.
            if (inputData.length != 32 || signData.length != 64) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC inputData.length!=32||signData.length!=64", 0);
                return ZAYKJceGlobal.SGD_PARA_ERR;
            }

            sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
            if (sessionIndex < 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC ZAYK_GetHsmSessionIndex ERR", 0);
                return ZAYKJceGlobal.SGD_SELECT_SESSION_ERR;
            }

            // The index, digest and signature are logged in hex before verification.
            ZAYKLog.JCE_LOG("============>ZAYK_ExternalVerify_ECC index="+index, 0);
            ZAYKLog.JCE_LOG("============>ZAYK_ExternalVerify_ECC inputData="+ new String(Hex.encode(inputData)), 0);
            ZAYKLog.JCE_LOG("============>ZAYK_ExternalVerify_ECC signData="+ new String(Hex.encode(signData)), 0);
            // The signature is unpacked before the branch because both verify calls take the same
            // structure.
            System.arraycopy(signData, 0, pucSignature.r, 32, 32);
            System.arraycopy(signData, 32, pucSignature.s, 32, 32);

            try {

                if(index == 0) {
                    //外部公钥验签

                    if (pubData.length != 64) {
                        // The public key length is checked only after a session is held, so this
                        // rejection must give the session back.
                        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                        ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC pubData.length!=64", 0);
                        return ZAYKJceGlobal.SGD_PARA_ERR;
                    }

                    pucPublicKey.bits = 256;
                    System.arraycopy(pubData, 0, pucPublicKey.x, 32, 32);
                    System.arraycopy(pubData, 32, pucPublicKey.y, 32, 32);

                    // External verification passes SGD_SM2_1, the same identifier the external
                    // sign path uses.
                    rv = ZAYKSDFLibrary.SDF_ExternalVerify_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_1, pucPublicKey, inputData, inputData.length, pucSignature);
                    if (rv != 0) {
                        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                        ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC SDF_ExternalVerify_ECC ERR", rv);
                        return rv;
                    }

                }else{
                    // Device-key verification takes no algorithm identifier, and any non-zero
                    // index, negative included, lands here.
                    rv = ZAYKSDFLibrary.SDF_InternalVerify_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], index, inputData, inputData.length, pucSignature);
                    if (rv != 0) {
                        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                        ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC SDF_ExternalVerify_ECC ERR", rv);
                        return rv;
                    }
                }

                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("============>ZAYK_ExternalVerify_ECC  end", 0);
                return 0;

            } catch (Exception e) {

                ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC ZAYKSDFLibrary.SDF_ExternalVerify_ECC errCode=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return ZAYKJceGlobal.SGD_OPER_EXP_ERR;
            }

        } else {

            ZAYKLog.JCE_LOG("----------------->ZAYK_ExternalVerify_ECC inputData==null||signData==null", 0);
            return ZAYKJceGlobal.SGD_PARA_ERR;
        }
    }

    /**
     * Runs symmetric encryption on the device with algorithm uiAlgID, passing index, keyData and
     * pucIV through unchanged. ZAYK_P7EnvelopeEncode calls it with SGD_SMS4_CBC, index 0 and its
     * own generated key. Returns the output buffer, or null when no session is free, the device
     * reports an error, or the call throws.
     */
    public static byte[] SDF_Encrypt_EX(int uiAlgID, int index, byte[] keyData, byte[] pucIV,
                                            byte[] pucData) {
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        // The output buffer has the input's length and is returned whole. outLen is filled by the
        // device but never read, so the result always has the input's length;
        // ZAYK_P7EnvelopeEncode pads its data to a multiple of 16 before calling.
        byte[] decOut = new byte[pucData.length];

        ZAYKLog.JCE_LOG("============>SDF_Encrypt_EX  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_Encrypt_EX ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }
        try {
            // keyData.length is evaluated inside the try, so a null key becomes a caught
            // exception, a release and a null result.
            rv = ZAYKSDFLibrary.SDF_Encrypt_EX(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiAlgID, index, keyData, keyData.length,
                    pucIV,
                    pucData, pucData.length, decOut, outLen);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_Encrypt_EX ERR", rv);
                return null;
            }
            ZAYKLog.JCE_LOG("============>SDF_Encrypt_EX  end", 0);
            return decOut;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_Encrypt_EX Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    /**
     * Mirror of SDF_Encrypt_EX for decryption. ZAYK_P7EnvelopeDecode uses it with SGD_SMS4_CBC,
     * index 0 and the recovered session key.
     */
    public static byte[] SDF_Decrypt_EX(int uiAlgID, int index, byte[] keyData, byte[] pucIV,
            byte[] pucData) {
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        // As in SDF_Encrypt_EX, the returned array keeps the input length whatever outLen says.
        // Any padding is therefore still present and the caller strips it.
        byte[] decOut = new byte[pucData.length];

        ZAYKLog.JCE_LOG("============>SDF_Decrypt_EX  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_Decrypt_EX ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }
        try {
            rv = ZAYKSDFLibrary.SDF_Decrypt_EX(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiAlgID, index, keyData, keyData.length,
                    pucIV,
                    pucData, pucData.length, decOut, outLen);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_Decrypt_EX ERR", rv);
                return null;
            }
            ZAYKLog.JCE_LOG("============>SDF_Decrypt_EX  end", 0);
            return decOut;
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_Decrypt_EX Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    /**
     * Starts a hash that spans several calls. The device session is initialised for uiAlgID and
     * released, and its index is returned so SDF_HashUpdate and SDF_HashFinal can ask for that
     * same session. Returns -2 without a session, -1 on a device error or exception, and otherwise
     * an index of 0 or more.
     */
    public static int SDF_HashInit(int uiAlgID, ECCrefPublicKey pucPublicKey) {
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_HashInit  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashInit ZAYK_GetHsmSessionIndex ERR", 0);
            return -2;
        }

        try {
            // pucPublicKey and a 16-byte ID with its length 16 are passed for every algorithm. The
            // other HashInit calls in this class pass the same ID, so they give matching digests
            // for the same key and data.
            rv = ZAYKSDFLibrary.SDF_HashInit(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiAlgID, pucPublicKey, "1234567812345678".getBytes(), 16);

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashInit ZAYKSDFLibrary.SDF_HashInit errCode=" + rv, 0);
            rv = -1;
        }

        // Released in every case; on success the index is still returned so later calls can
        // request the same session by number.
        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        if (rv != 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashInit rv=" + rv, 0);
            return -1;
        }

        return sessionIndex;
    }

    /**
     * Feeds uiDataLength bytes of pucData into the hash begun by SDF_HashInit, on the session
     * whose index that call returned. Returns 2 when the session cannot be taken, 1 if the native
     * call throws, and otherwise the device code.
     */
    public static int SDF_HashUpdate(int sessionIndex, byte[] pucData, int uiDataLength) {
        int rv = 0;
        int sessionIndexTmp = 0;

        ZAYKLog.JCE_LOG("============>SDF_HashUpdate  start", 0);

        // This overload of ZAYK_GetHsmSessionIndex asks for a particular session rather than any
        // free one.
        sessionIndexTmp = ZAYKSocketService.ZAYK_GetHsmSessionIndex(sessionIndex);
        if (sessionIndexTmp < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashUpdate ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            // uiDataLength is passed as given and never compared with pucData.length, so a caller
            // can hash a prefix of a larger buffer.
            rv = ZAYKSDFLibrary.SDF_HashUpdate(ZAYKJceGlobal.ZAYK_Session[sessionIndexTmp], pucData, uiDataLength);

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashUpdate ZAYKSDFLibrary.SDF_HashUpdate errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndexTmp);

        return rv;
    }

    /**
     * Ends the hash started by SDF_HashInit on the same session and returns the digest trimmed to
     * the length the device reports. Returns null when the session cannot be taken, the device
     * fails, or the call throws.
     */
    public static byte[] SDF_HashFinal(int sessionIndex) {
        int rv = 0;
        int sessionIndexTmp = 0;
        // 128 bytes is the room offered to the device; a 32-byte SM3 result leaves the rest
        // unused, and it is cut away below.
        byte[] outData = new byte[128];
        byte[] outDataTmp = null;
        IntByReference outLen = new IntByReference(0);

        ZAYKLog.JCE_LOG("============>SDF_HashFinal  start", 0);

        sessionIndexTmp = ZAYKSocketService.ZAYK_GetHsmSessionIndex(sessionIndex);
        if (sessionIndexTmp < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashFinal ZAYK_GetHsmSessionIndex ERR", 0);
            return outDataTmp;
        }

        try {

            rv = ZAYKSDFLibrary.SDF_HashFinal(ZAYKJceGlobal.ZAYK_Session[sessionIndexTmp], outData, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_HashFinal rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_HashFinal Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndexTmp);
            return outDataTmp;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndexTmp);

        // outLen carries the digest length written by the device, for example 32 for SM3, and the
        // copy below keeps exactly that many bytes.
        int outDataLenTmp = outLen.getValue();
        outDataTmp = new byte[outDataLenTmp];

        System.arraycopy(outData, 0, outDataTmp, 0, outDataLenTmp);

        return outDataTmp;
    }

    public static byte[] SDF_Hash(int uiAlgID, int uiISKIndex, byte[] keyData, byte[] inputData) {
        // One-shot hash in which the public key for HashInit comes from the 64-byte keyData
        // (uiISKIndex 0) or from the device signing key at uiISKIndex. Init, Update and Final then
        // run in that order on a single session. Returns the digest or null on any failure.
        int rv = 0;
        int sessionIndex = 0;
        byte[] outData = new byte[128];
        byte[] outDataTmp = null;
        IntByReference outLen = new IntByReference(0);
        ECCrefPublicKey publicKey = new ECCrefPublicKey();

        ZAYKLog.JCE_LOG("============>SDF_Hash  start", 0);

        // Same checks as ZAYK_Encrypt_ECC: keyData is required only for a zero or negative index,
        // and must be 64 bytes when the index is 0.
        if ((uiISKIndex <= 0) && (keyData == null)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC mode==0&&keyData==null", 0);
            return null;
        }

        if (uiISKIndex == 0 && keyData.length != (32 + 32)) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_Encrypt_ECC keyData ERR len=" + keyData.length, 0);
            return null;
        }

        if (uiISKIndex == 0) {
            publicKey.bits = 256;
            System.arraycopy(keyData, 0, publicKey.x, 32, 32);
            System.arraycopy(keyData, 32, publicKey.y, 32, 32);
        } else {
            // The export takes and releases its own session before the hashing session is taken
            // below, so the two never hold sessions at once.
            rv = SDF_ExportSignPublicKey_ECC(uiISKIndex, publicKey);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_ExportSignPublicKey_ECC SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                return null;
            }
        }

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_Hash ZAYK_GetHsmSessionIndex ERR", 0);
            return outDataTmp;
        }

        try {
            // A failure at any of the three steps releases the session and returns null, so no
            // later step runs on a half-initialised hash.
            rv = ZAYKSDFLibrary.SDF_HashInit(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiAlgID, publicKey, "1234567812345678".getBytes(), 16);
            if (rv != 0) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->SDF_Hash SDF_HashInit ERR", 0);
                return outDataTmp;
            }

            // The whole input goes in one Update call; a null inputData throws here and is caught
            // below.
            rv = ZAYKSDFLibrary.SDF_HashUpdate(ZAYKJceGlobal.ZAYK_Session[sessionIndex], inputData, inputData.length);
            if (rv != 0) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->SDF_Hash SDF_HashUpdate ERR", 0);
                return outDataTmp;
            }

            rv = ZAYKSDFLibrary.SDF_HashFinal(ZAYKJceGlobal.ZAYK_Session[sessionIndex], outData, outLen);
            if (rv != 0) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->SDF_Hash SDF_HashUpdate ERR", 0);
                return outDataTmp;
            }
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_Hash  Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return outDataTmp;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);

        // The digest is cut from the 128-byte buffer to the reported length, for example 32 bytes
        // for SM3.
        int outDataLenTmp = outLen.getValue();
        outDataTmp = new byte[outDataLenTmp];

        System.arraycopy(outData, 0, outDataTmp, 0, outDataLenTmp);

        ZAYKLog.JCE_LOG("============>SDF_Hash  end", 0);

        return outDataTmp;
    }

    public static byte[] ZAYK_P10Request(int uiKeyIndex, byte[] keyData, CertInfos certInfo) {
        // Builds a DER PKCS#10 certificate request for an SM2 key and returns its bytes or null.
        // It fills an SGD_NAME_INFO from certInfo and takes the public key from keyData or the
        // device. Pkcs7Library encodes the request info, which is hashed with SM3 and the public
        // key and then signed, and Pkcs7Library wraps the signature into the final request. The
        // native handle links encodeReqInfo, genP10 and freeP10.
        ECCrefPublicKey publicKey = new ECCrefPublicKey();
        int rv = 0;

        ZAYKLog.JCE_LOG("============>ZAYK_P10Request  start", 0);

        // Index 0 means an external key in keyData, positive values name a device key, and
        // negative values are refused.
        if (uiKeyIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request uiKeyIndex  <0  ERR", 0);
            return null;
        }
        if(certInfo == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request certInfo == null ERR", 0);
            return null;
        }
        // For index 0, keyData must hold 96 bytes: x, y and the encrypted scalar. Only null is
        // checked here, so a shorter array fails in arraycopy and the catch turns that into null.
        if(uiKeyIndex==0 && keyData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request uiKeyIndex==0&&keyData==null ERR", 0);
            return null;
        }

        if(keyData!=null) {
            ZAYKLog.JCE_LOG("============>keyData len=" + keyData.length, 0);
        }

        // Filled by Pkcs7Library.encodeReqInfo and released by freeP10 in the finally block on
        // every exit path, including the early null returns.
        PointerByReference handle = new PointerByReference();

        try {
            SGD_NAME_INFO dn = new SGD_NAME_INFO();
            // The common name and country are required: a null from getCn or getC throws, and the
            // catch turns it into null. Strings are encoded as UTF-8, and their byte lengths, not
            // character counts, are stored.
            byte[] cn = certInfo.getCn().getBytes("UTF-8");
            System.arraycopy(cn, 0, dn.dn_cn, 0, cn.length);
            // The common-name and e-mail lengths go in the first element of an int array. The
            // locality, state and country lengths are set through integerTo1Bytes further down.
            dn.dn_cn_len[0] = cn.length;

            if (certInfo.getE() != null) {
                byte[] E = certInfo.getE().getBytes("UTF-8");
                System.arraycopy(E, 0, dn.dn_email, 0, E.length);
                dn.dn_email_len[0] = E.length;
            }

            if (certInfo.getOu() != null) {
                // A comma-separated list gives up to five units. Each unit goes in its own
                // 256-byte slot at offset 256 * j with its length in dn_ou_len[j], so "A,B" fills
                // slots 0 and 1.
                String[] OU = certInfo.getOu().split(",");
                // Six or more entries return null before any device or library call.
                if (OU.length > 5) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request CertInfos OU length >5  ERR", 0);
                    return null;
                }
                for (int j = 0; j < OU.length; j++) {
                    String sp = OU[j];
                    byte[] ou = sp.getBytes("UTF-8");
                    System.arraycopy(ou, 0, dn.dn_ou, 256 * j, ou.length);
                    dn.dn_ou_len[j] = ou.length;
                }
            }

            if (certInfo.getO() != null) {
                // Organisations use the same five-slot layout with a 256-byte stride as the units
                // above.
                String[] O = certInfo.getO().split(",");
                if (O.length > 5) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request CertInfos O length >5  ERR", 0);
                    return null;
                }
                for (int j = 0; j < O.length; j++) {
                    String sp = O[j];
                    byte[] o = sp.getBytes("UTF-8");
                    System.arraycopy(o, 0, dn.dn_o, 256 * j, o.length);
                    dn.dn_o_len[j] = o.length;
                }
            }

            if (certInfo.getL() != null) {
                byte[] L = certInfo.getL().getBytes("UTF-8");
                System.arraycopy(L, 0, dn.dn_l, 0, L.length);
                // dn_l_len is replaced by the array integerTo1Bytes returns rather than written
                // into element by element.
                dn.dn_l_len = BitOperator.integerTo1Bytes(L.length);
            }

            if (certInfo.getS() != null) {
                byte[] S = certInfo.getS().getBytes("UTF-8");
                System.arraycopy(S, 0, dn.dn_s, 0, S.length);
                dn.dn_s_len = BitOperator.integerTo1Bytes(S.length);
            }

            byte[] C = certInfo.getC().getBytes("UTF-8");
            System.arraycopy(C, 0, dn.dn_c, 0, C.length);
            dn.dn_c_len = BitOperator.integerTo1Bytes(C.length);

            if (uiKeyIndex == 0) {
                publicKey.bits = 256;
                System.arraycopy(keyData, 0, publicKey.x, 32, 32);
                System.arraycopy(keyData, 32, publicKey.y, 32, 32);
            } else {
                // A device key's public half is exported on its own session; keyData is not read
                // on this branch.
                rv = SDF_ExportSignPublicKey_ECC(uiKeyIndex, publicKey);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                    return null;
                }
            }

            ByteBuffer pucKey = null;
            int pucKeyLength = 0;

            try {
                // The public key is flattened to 64 bytes, x then y, taken from offset 32 of each
                // coordinate. encodeReqInfo receives it in this form together with its length.
                byte[] pk = new byte[64];
                System.arraycopy(publicKey.x, 32, pk, 0, 32);
                System.arraycopy(publicKey.y, 32, pk, 32, 32);
                pucKey = ByteBuffer.wrap(pk);
                pucKeyLength = pk.length;
            } catch (Exception e) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request ZAYKSDFLibrary.SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                return null;
            }

            // The capacity of 2048 goes in through the IntBuffer slot and the encoded length comes
            // back in the same slot. The buffer is then read from position 0.
            ByteBuffer pucEncData = ByteBuffer.allocate(2048);
            IntBuffer puiEncDataLength = IntBuffer.allocate(1);
            puiEncDataLength.array()[0] = 2048;

            // encodeReqInfo also fills handle, and the same handle is passed to genP10 below to
            // join the request info with its signature.
            rv = Pkcs7Library.encodeReqInfo(handle, dn, pucKey, pucKeyLength, pucEncData, puiEncDataLength);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request Pkcs7Library.encodeReqInfo errCode=" + rv, 0);
                return null;
            }

            int len = puiEncDataLength.get(0);
            byte[] encodeData = new byte[len];
            pucEncData.get(encodeData, 0, len);


            // The signed digest is SM3 over the encoded request info with the public key, made by
            // the key-taking SDF_Hash overload. If hashing fails, the null digest makes the sign
            // wrapper return 1 and this method return null.
            byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SM3, publicKey, encodeData);
            ECCSignature pucSignature = new ECCSignature();

            if (uiKeyIndex == 0) {
                ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();
                pucPrivateKey.bits = 256;

                byte[] encD = new byte[32];
                System.arraycopy(keyData, 64, encD, 0, 32);
                // The stored scalar is encrypted and must pass through PRIDEC, unlike in
                // ZAYK_P10RequestEx.
                byte[] D = SM4Module.PRIDEC(encD);
                if (D == null) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request PRIENC ERR", rv);
                    return null;
                }

                System.arraycopy(D, 0, pucPrivateKey.D, 32, 32);

                // Signing repeats until the first byte of both r and s, at offset 32, is non-zero.
                // Each pass makes a fresh signature, and the loop ends early only when the device
                // reports an error. Device-key signatures in the else branch are used as returned.
                while (true) {
                    rv = SDF_ExternalSign_ECC(pucPrivateKey, hashData, pucSignature);
                    if (rv != 0) {
                        ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request SDF_ExternalSign_ECC errCode=" + rv, 0);
                        return null;
                    }
                    if ((pucSignature.r[32] == 0) || (pucSignature.s[32] == 0)) {
                        ZAYKLog.JCE_LOG("============>r="+ new String(Hex.encode(pucSignature.r)), 0);
                        ZAYKLog.JCE_LOG("============>s="+ new String(Hex.encode(pucSignature.s)), 0);
                        continue;
                    }
                    break;
                }
            } else {
                rv = SDF_InternalSign_ECC(uiKeyIndex, hashData, pucSignature);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request SDF_InternalSign_ECC errCode=" + rv, 0);
                    return null;
                }
            }

            // genP10 takes the signature as 64 bytes of r||s together with that length.
            byte[] signatureTobyte = new byte[64];
            System.arraycopy(pucSignature.r, 32, signatureTobyte, 0, 32);
            System.arraycopy(pucSignature.s, 32, signatureTobyte, 32, 32);

            // Same in/out length convention as the request-info buffer above, with a capacity of
            // 2048.
            ByteBuffer derP10 = ByteBuffer.allocate(2048);
            IntBuffer derP10Len = IntBuffer.allocate(1);
            derP10Len.array()[0] = 2048;

            rv = Pkcs7Library.genP10(handle, signatureTobyte, 64, derP10, derP10Len);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->genP10 Pkcs7Library.genP10 errCode=" + rv, 0);
                return null;
            }

            int p10Len = derP10Len.get(0);
            byte[] p10Data = new byte[p10Len];
            derP10.get(p10Data, 0, p10Len);

            Pkcs7Library.freeP10(handle);

            // The full request is logged in hex on success.
            ZAYKLog.JCE_LOG("============>p10Len=" + p10Len + ":p10Data=" + new String(Hex.encode(p10Data)), 0);

            ZAYKLog.JCE_LOG("============>ZAYK_P10Request  end", 0);
            return p10Data;

        } catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request ---> Exception: " + sw.toString(), 0);
            return null;

        } finally {
            Pkcs7Library.freeP10(handle);
        }
    }

    public static byte[] ZAYK_P10RequestEx(int uiKeyIndex, byte[] keyData, CertInfos certInfo) {
        // Builds the request exactly like ZAYK_P10Request, with two differences. For index 0,
        // bytes 64-95 of keyData are used directly as the private scalar with no PRIDEC step. The
        // finished request is not written to the log.
        ECCrefPublicKey publicKey = new ECCrefPublicKey();
        int rv = 0;

        ZAYKLog.JCE_LOG("============>ZAYK_P10Request  start", 0);

        if (uiKeyIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request uiKeyIndex  <0  ERR", 0);
            return null;
        }
        if(certInfo == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request certInfo == null ERR", 0);
            return null;
        }
        if(uiKeyIndex==0 && keyData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request uiKeyIndex==0&&keyData==null ERR", 0);
            return null;
        }

        if(keyData!=null) {
            ZAYKLog.JCE_LOG("============>keyData len=" + keyData.length, 0);
        }

        PointerByReference handle = new PointerByReference();

        try {
            SGD_NAME_INFO dn = new SGD_NAME_INFO();
            // Name building is identical to ZAYK_P10Request: CN and C are required, E, L and S are
            // optional, and up to five comma-separated OU and O entries are allowed.
            byte[] cn = certInfo.getCn().getBytes("UTF-8");
            System.arraycopy(cn, 0, dn.dn_cn, 0, cn.length);
            dn.dn_cn_len[0] = cn.length;

            if (certInfo.getE() != null) {
                byte[] E = certInfo.getE().getBytes("UTF-8");
                System.arraycopy(E, 0, dn.dn_email, 0, E.length);
                dn.dn_email_len[0] = E.length;
            }

            if (certInfo.getOu() != null) {
                String[] OU = certInfo.getOu().split(",");
                if (OU.length > 5) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request CertInfos OU length >5  ERR", 0);
                    return null;
                }
                for (int j = 0; j < OU.length; j++) {
                    String sp = OU[j];
                    byte[] ou = sp.getBytes("UTF-8");
                    System.arraycopy(ou, 0, dn.dn_ou, 256 * j, ou.length);
                    dn.dn_ou_len[j] = ou.length;
                }
            }

            if (certInfo.getO() != null) {
                String[] O = certInfo.getO().split(",");
                if (O.length > 5) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request CertInfos O length >5  ERR", 0);
                    return null;
                }
                for (int j = 0; j < O.length; j++) {
                    String sp = O[j];
                    byte[] o = sp.getBytes("UTF-8");
                    System.arraycopy(o, 0, dn.dn_o, 256 * j, o.length);
                    dn.dn_o_len[j] = o.length;
                }
            }

            if (certInfo.getL() != null) {
                byte[] L = certInfo.getL().getBytes("UTF-8");
                System.arraycopy(L, 0, dn.dn_l, 0, L.length);
                dn.dn_l_len = BitOperator.integerTo1Bytes(L.length);
            }

            if (certInfo.getS() != null) {
                byte[] S = certInfo.getS().getBytes("UTF-8");
                System.arraycopy(S, 0, dn.dn_s, 0, S.length);
                dn.dn_s_len = BitOperator.integerTo1Bytes(S.length);
            }

            byte[] C = certInfo.getC().getBytes("UTF-8");
            System.arraycopy(C, 0, dn.dn_c, 0, C.length);
            dn.dn_c_len = BitOperator.integerTo1Bytes(C.length);

            if (uiKeyIndex == 0) {
                publicKey.bits = 256;
                System.arraycopy(keyData, 0, publicKey.x, 32, 32);
                System.arraycopy(keyData, 32, publicKey.y, 32, 32);
            } else {
                rv = SDF_ExportSignPublicKey_ECC(uiKeyIndex, publicKey);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                    return null;
                }
            }

            ByteBuffer pucKey = null;
            int pucKeyLength = 0;

            try {
                byte[] pk = new byte[64];
                System.arraycopy(publicKey.x, 32, pk, 0, 32);
                System.arraycopy(publicKey.y, 32, pk, 32, 32);
                pucKey = ByteBuffer.wrap(pk);
                pucKeyLength = pk.length;
            } catch (Exception e) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request ZAYKSDFLibrary.SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                return null;
            }

            ByteBuffer pucEncData = ByteBuffer.allocate(2048);
            IntBuffer puiEncDataLength = IntBuffer.allocate(1);
            puiEncDataLength.array()[0] = 2048;

            rv = Pkcs7Library.encodeReqInfo(handle, dn, pucKey, pucKeyLength, pucEncData, puiEncDataLength);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request Pkcs7Library.encodeReqInfo errCode=" + rv, 0);
                return null;
            }

            int len = puiEncDataLength.get(0);
            byte[] encodeData = new byte[len];
            pucEncData.get(encodeData, 0, len);


            // Same SM3-with-public-key digest as in ZAYK_P10Request; the signature covers this
            // digest, not the raw request info.
            byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SM3, publicKey, encodeData);
            ECCSignature pucSignature = new ECCSignature();

            if (uiKeyIndex == 0) {
                ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();
                pucPrivateKey.bits = 256;

                // The scalar is copied as given, so on this path keyData must carry it
                // unencrypted.
                byte[] D = new byte[32];
                System.arraycopy(keyData, 64, D, 0, 32);

                System.arraycopy(D, 0, pucPrivateKey.D, 32, 32);

                while (true) {
                    rv = SDF_ExternalSign_ECC(pucPrivateKey, hashData, pucSignature);
                    if (rv != 0) {
                        ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request SDF_ExternalSign_ECC errCode=" + rv, 0);
                        return null;
                    }
                    // Same retry rule as ZAYK_P10Request: a zero first byte in r or s at offset 32
                    // triggers another signature.
                    if ((pucSignature.r[32] == 0) || (pucSignature.s[32] == 0)) {
                        ZAYKLog.JCE_LOG("============>r="+ new String(Hex.encode(pucSignature.r)), 0);
                        ZAYKLog.JCE_LOG("============>s="+ new String(Hex.encode(pucSignature.s)), 0);
                        continue;
                    }
                    break;
                }
            } else {
                rv = SDF_InternalSign_ECC(uiKeyIndex, hashData, pucSignature);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request SDF_InternalSign_ECC errCode=" + rv, 0);
                    return null;
                }
            }

            byte[] signatureTobyte = new byte[64];
            System.arraycopy(pucSignature.r, 32, signatureTobyte, 0, 32);
            System.arraycopy(pucSignature.s, 32, signatureTobyte, 32, 32);

            ByteBuffer derP10 = ByteBuffer.allocate(2048);
            IntBuffer derP10Len = IntBuffer.allocate(1);
            derP10Len.array()[0] = 2048;

            rv = Pkcs7Library.genP10(handle, signatureTobyte, 64, derP10, derP10Len);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->genP10 Pkcs7Library.genP10 errCode=" + rv, 0);
                return null;
            }

            int p10Len = derP10Len.get(0);
            byte[] p10Data = new byte[p10Len];
            derP10.get(p10Data, 0, p10Len);

            Pkcs7Library.freeP10(handle);

            ZAYKLog.JCE_LOG("============>ZAYK_P10Request  end", 0);
            return p10Data;

        } catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request ---> Exception: " + sw.toString(), 0);
            return null;

        } finally {
            // freeP10 runs here on every exit, including the early null returns for too many OU or
            // O entries.
            Pkcs7Library.freeP10(handle);
        }
    }

    public static byte[] ZAYK_P7SignDataEncode(int uiKeyIndex, byte[] keyData, String signCert, byte[] inputData){
        // Produces an attached PKCS#7 signed-data structure and returns its DER bytes or null. The
        // signer's public key comes from keyData or the device, inputData is hashed with SM3 and
        // that key, and the digest is signed and DER-encoded. Pkcs7Library then combines the
        // Base64-decoded certificate, the data and the signature.
        int rv = 0;
        ECCrefPublicKey publicKey = new ECCrefPublicKey();

        ZAYKLog.JCE_LOG("============>ZAYK_P7SignDataEncode  start", 0);

        if(signCert==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncode  signCert is null", 0);
            return null;
        }

        if(inputData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncode  inputData is null", 0);
            return null;
        }

        // keyData is required even when uiKeyIndex names a device key, although that branch never
        // reads it.
        if(keyData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request certInfo == null||keyData==null  ERR", 0);
            return null;
        }

        // For index 0, keyData must be exactly 96 bytes: x, y and the encrypted scalar.
        if(uiKeyIndex==0 && keyData.length != (32 + 32 + 32)){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request keyData ERR len=" + keyData.length, 0);
            return null;
        }

        try {

            if (uiKeyIndex == 0) {
                publicKey.bits = 256;
                System.arraycopy(keyData, 0, publicKey.x, 32, 32);
                System.arraycopy(keyData, 32, publicKey.y, 32, 32);
            } else {
                rv = SDF_ExportSignPublicKey_ECC(uiKeyIndex, publicKey);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->SDF_ExportSignPublicKey_ECC SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                    return null;
                }
            }

            // The digest uses the signer's public key, and ZAYK_P7SignDataVerify recomputes it
            // from the certificate's key, so the two keys must match for verification to pass.
            byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SM3, publicKey, inputData);
            ECCSignature pucSignature = new ECCSignature();

            if (uiKeyIndex == 0) {
                ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();
                pucPrivateKey.bits = 256;

                byte[] encD = new byte[32];
                System.arraycopy(keyData, 64, encD, 0, 32);
                byte[] D = SM4Module.PRIDEC(encD);
                if (D == null) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request PRIENC ERR", rv);
                    return null;
                }

                System.arraycopy(D, 0, pucPrivateKey.D, 32, 32);

                // Unlike the request builders, nothing is retried here on a zero leading byte; the
                // signature is encoded as returned.
                rv = SDF_ExternalSign_ECC(pucPrivateKey, hashData, pucSignature);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->SDF_InternalSign_ECC SDF_ExternalSign_ECC errCode=" + rv, 0);
                    return null;
                }
            } else {
                rv = SDF_InternalSign_ECC(uiKeyIndex, hashData, pucSignature);
                if (rv != 0) {
                    ZAYKLog.JCE_LOG("----------------->SDF_InternalSign_ECC SDF_InternalSign_ECC errCode=" + rv, 0);
                    return null;
                }
            }

            ByteBuffer derSignData = ByteBuffer.allocate(1024);
            IntBuffer derSignDataLen = IntBuffer.allocate(1);
            derSignDataLen.array()[0] = 1024;

            // Converts the r/s structure to DER in a 1024-byte buffer, with the same in/out length
            // slot as the other Pkcs7Library buffers.
            rv = Pkcs7Library.SM2SignStructToDer(pucSignature, derSignData, derSignDataLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncode ---> Pkcs7Library.SM2SignStructToDer errCode=" + rv, 0);
                return null;
            }

            // signCert is Base64 text; a decoding failure throws and is caught below.
            byte[] cert = Base64.decode(signCert);

            ByteBuffer pucSignDataEncode = ByteBuffer.allocate(2048);
            IntBuffer puiSignDataEncodeLen = IntBuffer.allocate(1);
            puiSignDataEncodeLen.array()[0] = 2048;

            // The content is embedded, so certificate, data and signature together must fit in the
            // 2048-byte output buffer.
            rv = Pkcs7Library.P7SignDataEncode(cert, cert.length, inputData, inputData.length, derSignData, derSignDataLen.get(0), pucSignDataEncode, puiSignDataEncodeLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncode ---> Pkcs7Library.P7SignDataEncode errCode=" + rv, 0);
                return null;
            }
            byte[] result = new byte[puiSignDataEncodeLen.get(0)];
            // get(result) reads from position 0 because the buffer has not been read before.
            pucSignDataEncode.get(result);

            ZAYKLog.JCE_LOG("============>ZAYK_P7SignDataEncode  end", 0);
            return result;
        }catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncode ---> Exception: " + sw.toString(), 0);
            return  null;
        }
    }

    public static int ZAYK_P7SignDataVerify(String P7SignData){
        // Checks an attached Base64 PKCS#7 signed-data structure against the certificate it
        // carries. Pkcs7Library splits out the certificate, content and DER signature, and the
        // certificate's public key is extracted. The content is hashed with SM3 and that key, and
        // the device verifies the signature. Returns 0 on success, SGD_PARA_ERR for null input,
        // and otherwise the first non-zero library or device code.
        int rv = 0;

        ZAYKLog.JCE_LOG("============>ZAYK_P7SignDataVerify  start", 0);

        if(P7SignData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerify  P7SignData is null", 0);
            return ZAYKJceGlobal.SGD_PARA_ERR;
        }

        // No try block surrounds this method, so an exception from Base64 decoding or the native
        // calls reaches the caller.
        byte[] decode = Base64.decode(P7SignData);

        ByteBuffer lpCertData = ByteBuffer.allocate(2048);
        IntBuffer ulCertDataLen = IntBuffer.allocate(1);
        ulCertDataLen.array()[0] = 2048;

        // The content can be no longer than the whole message, so the decoded length gives enough
        // room.
        ByteBuffer pucPlainData = ByteBuffer.allocate(decode.length);
        IntBuffer uiPlainDataLen = IntBuffer.allocate(1);
        uiPlainDataLen.array()[0] = decode.length;

        // 128 bytes holds the DER signature; the 2048-byte buffer above holds the embedded
        // certificate.
        ByteBuffer pucSignDigestData = ByteBuffer.allocate(128);
        IntBuffer uiSignDigestDataLen = IntBuffer.allocate(1);
        uiSignDigestDataLen.array()[0] = 128;

        // On return, each length slot holds the size of what was written into its buffer.
        rv = Pkcs7Library.P7SignDataDecode(decode, decode.length, lpCertData, ulCertDataLen, pucPlainData, uiPlainDataLen, pucSignDigestData, uiSignDigestDataLen);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerify ---> Pkcs7Library.P7SignDataDecode errCode=" + rv, 0);
            return rv;
        }

        ECCSignature signature = new ECCSignature();
        // Turns the DER signature back into the r/s structure the device verify call takes.
        rv = Pkcs7Library.SM2SignDerToStruct(pucSignDigestData, uiSignDigestDataLen.get(0), signature);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerify ---> Pkcs7Library.SM2SignDerToStruct errCode=" + rv, 0);
            return rv;
        }

        ByteBuffer encCNData = ByteBuffer.allocate(1024);
        IntBuffer uiCNDataLen = IntBuffer.allocate(1);
        uiCNDataLen.array()[0] = 1024;

        ByteBuffer pucPubData = ByteBuffer.allocate(2048);
        IntBuffer uiPubDataLen = IntBuffer.allocate(1);
        uiPubDataLen.array()[0] = 2048;

        // DecodeCert gets the certificate bytes at the length P7SignDataDecode reported and yields
        // a common name and the public-key bytes.
        rv = Pkcs7Library.DecodeCert(lpCertData, ulCertDataLen.get(0), encCNData, uiCNDataLen, pucPubData, uiPubDataLen);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerify Pkcs7Library.DecodeCert errCode="+rv, 0);
            return rv;
        }

        int len = uiPubDataLen.get(0);
        byte[] encPubKey = new byte[len];
        pucPubData.get(encPubKey, 0, len);

        ECCrefPublicKey ecCrefPublicKey = new ECCrefPublicKey();
        ecCrefPublicKey.bits = 256;
        // x and y are the last 64 bytes of the key data DecodeCert returns, so any leading bytes
        // are skipped. Key data shorter than 64 bytes makes arraycopy throw.
        System.arraycopy(encPubKey, encPubKey.length - 32 - 32, ecCrefPublicKey.x, 32, 32);
        System.arraycopy(encPubKey, encPubKey.length - 32, ecCrefPublicKey.y, 32, 32);

        byte[] inputData = new byte[uiPlainDataLen.get(0)];
        pucPlainData.get(inputData);

        // The same hash-with-public-key step used when signing. Content, key or ID that differ
        // from the signer's give a different digest and a failed check.
        byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SM3, ecCrefPublicKey, inputData);

        // The external-key wrapper verifies with SGD_SM2_1; it returns 2 without a session and 1
        // when the native call throws.
        rv = SDF_ExternalVerify_ECC(ecCrefPublicKey, hashData, signature);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerify SDF_ExternalVerify_ECC errCode="+rv, 0);
            return rv;
        }

        ZAYKLog.JCE_LOG("============>ZAYK_P7SignDataVerify  end", 0);
        return 0;
    }

    public static byte[] SDF_Hash(int uiAlgID, ECCrefPublicKey publicKey, byte[] inputData) {
        // One-shot hash on one session with a caller-supplied public key structure. The request,
        // signing and verifying methods use it with SGD_SM3, and ZAYK_P10Request_RSA uses it with
        // SGD_SHA1 and a null key. Returns the digest trimmed to the reported length, or null.
        int rv = 0;
        int sessionIndex = 0;
        byte[] outData = new byte[128];
        byte[] outDataTmp = null;
        IntByReference outLen = new IntByReference(0);

        ZAYKLog.JCE_LOG("============>SDF_Hash  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_Hash ZAYK_GetHsmSessionIndex ERR", 0);
            return outDataTmp;
        }

        try {
            // The same 16-byte ID as the other HashInit calls, so a digest made here for signing
            // matches one made here for verifying.
            rv = ZAYKSDFLibrary.SDF_HashInit(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiAlgID, publicKey, "1234567812345678".getBytes(), 16);
            if (rv != 0) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->SDF_Hash SDF_HashInit ERR", 0);
                return outDataTmp;
            }

            rv = ZAYKSDFLibrary.SDF_HashUpdate(ZAYKJceGlobal.ZAYK_Session[sessionIndex], inputData, inputData.length);
            if (rv != 0) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->SDF_Hash SDF_HashUpdate ERR", 0);
                return outDataTmp;
            }

            rv = ZAYKSDFLibrary.SDF_HashFinal(ZAYKJceGlobal.ZAYK_Session[sessionIndex],outData, outLen);
            if (rv != 0 ) {
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                ZAYKLog.JCE_LOG("----------------->SDF_Hash SDF_HashUpdate ERR", 0);
                return outDataTmp;
            }
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_Hash  Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return outDataTmp;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);

        // The result is cut from the 128-byte buffer to the reported length.
        int outDataLenTmp = outLen.getValue();
        outDataTmp = new byte[outDataLenTmp];

        System.arraycopy(outData, 0, outDataTmp, 0, outDataLenTmp);

        return outDataTmp;
    }

    public static int ZAYK_GenerateKeyPair_ECC (ECCrefPublicKey pucPublicKey, ECCrefPrivateKey pucPrivateKey){
        // Fills the caller's structures with a new 256-bit SGD_SM2_1 pair generated by the device.
        // Returns 2 without a session, 1 on an exception, and otherwise the device code.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_GenerateKeyPair_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_GenerateKeyPair_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_GenerateKeyPair_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_1, 256, pucPublicKey, pucPrivateKey);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_GenerateKeyPair_ECC ZAYKSDFLibrary.SDF_GenerateKeyPair_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_InternalSign_ECC (int uiISKIndex, byte[] inputData, ECCSignature pucSignature){
        // Thin wrapper used by the request and PKCS#7 builders: it signs inputData with the device
        // key uiISKIndex into the caller's structure. Like the other int-returning wrappers below,
        // it returns 2 when no session is free, 1 if the native call throws and otherwise the
        // device code. Once a session is taken, it is released on every path.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_InternalSign_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalSign_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            // inputData.length is read inside the try, so a null digest shows up as code 1.
            rv = ZAYKSDFLibrary.SDF_InternalSign_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiISKIndex, inputData, inputData.length, pucSignature);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalSign_ECC ZAYKSDFLibrary.SDF_InternalSign_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_ExternalSign_ECC (ECCrefPrivateKey pucPrivateKey, byte[] inputData, ECCSignature pucSignature){
        // Signs with a private-key structure supplied by the caller under SGD_SM2_1. The plain
        // scalar must already sit at offset 32, as the builders place it after PRIDEC.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_ExternalSign_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalSign_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_ExternalSign_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_1, pucPrivateKey, inputData, inputData.length, pucSignature);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalSign_ECC ZAYKSDFLibrary.SDF_ExternalSign_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_ExternalVerify_ECC (ECCrefPublicKey pucPublicKey, byte[] inputData, ECCSignature pucSignature){
        // Checks pucSignature against inputData with a caller-supplied public key. 0 means the
        // signature holds, and any other value is a failure code.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_ExternalVerify_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalVerify_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_ExternalVerify_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_1, pucPublicKey, inputData, inputData.length, pucSignature);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalVerify_ECC ZAYKSDFLibrary.SDF_ExternalVerify_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_InternalVerify_ECC (int uiISKIndex, byte[] inputData, ECCSignature pucSignature){
        // Same as the external verify wrapper, but with the public key held by the device at
        // uiISKIndex and no algorithm identifier.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_InternalVerify_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalVerify_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_InternalVerify_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiISKIndex, inputData, inputData.length, pucSignature);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalVerify_ECC ZAYKSDFLibrary.SDF_ExternalSign_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_ExternalEncrypt_ECC (ECCrefPublicKey pucPublicKey, byte[] inputData, ZAYKDEVICEECCCipher pucEncData){
        // Encrypts inputData under a caller-supplied SM2 public key with SGD_SM2_3 into
        // pucEncData. ZAYK_P7EnvelopeEncode uses it to wrap the symmetric key.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_ExternalVerify_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalEncrypt_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_ExternalEncrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex],
                    ZAYKJceGlobal.SGD_SM2_3,
                    pucPublicKey,
                    inputData,
                    inputData.length,
                    pucEncData);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalVerify_ECC ZAYKSDFLibrary.SDF_ExternalVerify_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_InternalEncrypt_ECC (int uiISKIndex, byte[] inputData, ZAYKDEVICEECCCipher pucEncData){
        // Like the external encrypt wrapper, but with the device public key at uiISKIndex.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_InternalEncrypt_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalEncrypt_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_InternalEncrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex],
                    uiISKIndex,
                    ZAYKJceGlobal.SGD_SM2_3,
                    inputData,
                    inputData.length,
                    pucEncData);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalEncrypt_ECC ZAYKSDFLibrary.SDF_InternalEncrypt_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static byte[] SDF_InternalDecrypt_ECC (int uiISKIndex, ZAYKDEVICEECCCipher pucEncData){
        // Decrypts an SM2 cipher structure with the device private key at uiISKIndex. Returns the
        // plaintext cut to the reported length, or null.
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        // 4096 bytes is the room given to the device; the output is copied out at the length
        // written to outLen.
        byte[] decOut = new byte[4096];
        byte[] out = null;

        ZAYKLog.JCE_LOG("============>SDF_InternalDecrypt_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalDecrypt_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        try {

            rv = ZAYKSDFLibrary.SDF_InternalDecrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiISKIndex, ZAYKJceGlobal.SGD_SM2_3, pucEncData, decOut, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_InternalDecrypt_ECC rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }

            int dataLen = outLen.getValue();
            out = new byte[dataLen];
            System.arraycopy(decOut, 0, out, 0, dataLen);

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalDecrypt_ECC Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    public static byte[] SDF_ExternalDecrypt_ECC (ECCrefPrivateKey pucPrivateKey, ZAYKDEVICEECCCipher pucEncData){
        // Same as the device-key decrypt wrapper, but with a caller-supplied private-key
        // structure.
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        byte[] decOut = new byte[4096];
        byte[] out = null;

        ZAYKLog.JCE_LOG("============>SDF_ExternalDecrypt_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalDecrypt_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        try {

            rv = ZAYKSDFLibrary.SDF_ExternalDecrypt_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex], ZAYKJceGlobal.SGD_SM2_3, pucPrivateKey, pucEncData, decOut, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_ExternalDecrypt_ECC rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }

            int dataLen = outLen.getValue();
            out = new byte[dataLen];
            System.arraycopy(decOut, 0, out, 0, dataLen);

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalDecrypt_ECC Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    public static int SDF_ExportSignPublicKey_ECC (int uiKeyIndex, ECCrefPublicKey pucPublicKey){
        // Reads the public half of the signing key at uiKeyIndex into the caller's structure. The
        // request, hash and PKCS#7 methods call it to get the key that goes into HashInit.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_ExportSignPublicKey_ECC  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExportSignPublicKey_ECC ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_ExportSignPublicKey_ECC(ZAYKJceGlobal.ZAYK_Session[sessionIndex],uiKeyIndex, pucPublicKey);

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExportSignPublicKey_ECC ZAYKSDFLibrary.SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static int SDF_GenerateKeyPair_RSA (int uiKeyBits, RSArefPublicKey pucPublicKey, RSArefPrivateKey pucPrivateKey){
        // Generates an RSA pair of uiKeyBits bits into the caller's structures, with the same 2, 1
        // or device-code returns as the other wrappers.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_GenerateKeyPair_RSA  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_GenerateKeyPair_RSA ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }


        try {
            rv = ZAYKSDFLibrary.SDF_GenerateKeyPair_RSA(ZAYKJceGlobal.ZAYK_Session[sessionIndex],uiKeyBits,pucPublicKey,pucPrivateKey);
        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_GenerateKeyPair_RSA ZAYKSDFLibrary.SDF_GenerateKeyPair_RSA errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static byte[] SDF_InternalPublicKeyOperation_RSA (int uiKeyIndex, byte[] inputData){
        // Raw RSA public-key operation with the device key at uiKeyIndex. This method adds and
        // strips no padding; it cuts the output to the reported length and returns null on
        // failure.
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        byte[] decOut = new byte[4096];
        byte[] out = null;

        ZAYKLog.JCE_LOG("============>SDF_InternalPublicKeyOperation_RSA  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalPublicKeyOperation_RSA ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        try {

            // inputData.length is read inside the try, so null input ends as a null result through
            // the catch.
            rv = ZAYKSDFLibrary.SDF_InternalPublicKeyOperation_RSA(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiKeyIndex, inputData, inputData.length, decOut, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_InternalPublicKeyOperation_RSA rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }

            int dataLen = outLen.getValue();
            out = new byte[dataLen];
            System.arraycopy(decOut, 0, out, 0, dataLen);

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalPublicKeyOperation_RSA Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    public static byte[] SDF_InternalPrivateKeyOperation_RSA (int uiKeyIndex, byte[] inputData){
        // Raw private-key operation with the device key. ZAYK_P10Request_RSA feeds it an already
        // padded block, and the output is used as the signature.
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        byte[] decOut = new byte[4096];
        byte[] out = null;

        ZAYKLog.JCE_LOG("============>SDF_InternalPrivateKeyOperation_RSA  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalPrivateKeyOperation_RSA ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        try {

            rv = ZAYKSDFLibrary.SDF_InternalPrivateKeyOperation_RSA(ZAYKJceGlobal.ZAYK_Session[sessionIndex], uiKeyIndex, inputData, inputData.length, decOut, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_InternalPrivateKeyOperation_RSA rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }

            int dataLen = outLen.getValue();
            out = new byte[dataLen];
            System.arraycopy(decOut, 0, out, 0, dataLen);

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_InternalPrivateKeyOperation_RSA Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    public static byte[] SDF_ExternalPublicKeyOperation_RSA (RSArefPublicKey pucPublicKey, byte[] inputData){
        // Raw public-key operation with a caller-supplied RSA key structure. Output is cut to the
        // reported length from a 4096-byte buffer.
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        byte[] decOut = new byte[4096];
        byte[] out = null;

        ZAYKLog.JCE_LOG("============>SDF_ExternalPublicKeyOperation_RSA  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalPublicKeyOperation_RSA ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        try {

            rv = ZAYKSDFLibrary.SDF_ExternalPublicKeyOperation_RSA(ZAYKJceGlobal.ZAYK_Session[sessionIndex], pucPublicKey, inputData, inputData.length, decOut, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_ExternalPublicKeyOperation_RSA rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }

            int dataLen = outLen.getValue();
            out = new byte[dataLen];
            System.arraycopy(decOut, 0, out, 0, dataLen);

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalPublicKeyOperation_RSA Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    public static byte[] SDF_ExternalPrivateKeyOperation_RSA (RSArefPrivateKey pucPrivateKey, byte[] inputData){
        // Raw private-key operation with a caller-supplied RSA key structure, following the same
        // buffer and return rules as the device-key version.
        int rv = 0;
        int sessionIndex = 0;
        IntByReference outLen = new IntByReference(0);
        byte[] decOut = new byte[4096];
        byte[] out = null;

        ZAYKLog.JCE_LOG("============>SDF_ExternalPrivateKeyOperation_RSA  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalPrivateKeyOperation_RSA ZAYK_GetHsmSessionIndex ERR", 0);
            return null;
        }

        try {

            rv = ZAYKSDFLibrary.SDF_ExternalPrivateKeyOperation_RSA(ZAYKJceGlobal.ZAYK_Session[sessionIndex], pucPrivateKey, inputData, inputData.length, decOut, outLen);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->SDF_ExternalPrivateKeyOperation_RSA rv=" + rv, 0);
                ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
                return null;
            }

            int dataLen = outLen.getValue();
            out = new byte[dataLen];
            System.arraycopy(decOut, 0, out, 0, dataLen);

            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return out;

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExternalPrivateKeyOperation_RSA Exp=" + e.getMessage(), 0);
            ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
            return null;
        }
    }

    public static int SDF_ExportSignPublicKey_RSA (int uiKeyIndex, RSArefPublicKey pucPublicKey){
        // Reads the public half of the RSA signing key at uiKeyIndex. ZAYK_P10Request_RSA takes
        // the modulus size from its bits field.
        int rv = 0;
        int sessionIndex = 0;

        ZAYKLog.JCE_LOG("============>SDF_ExportSignPublicKey_RSA  start", 0);

        sessionIndex = ZAYKSocketService.ZAYK_GetHsmSessionIndex();
        if (sessionIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExportSignPublicKey_RSA ZAYK_GetHsmSessionIndex ERR", 0);
            return 2;
        }

        try {
            rv = ZAYKSDFLibrary.SDF_ExportSignPublicKey_RSA(ZAYKJceGlobal.ZAYK_Session[sessionIndex],uiKeyIndex, pucPublicKey);

        } catch (Exception e) {
            ZAYKLog.JCE_LOG("----------------->SDF_ExportSignPublicKey_RSA ZAYKSDFLibrary.SDF_ExportSignPublicKey_RSA errCode=" + rv, 0);
            rv = 1;
        }

        ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(sessionIndex);
        return rv;
    }

    public static String ZAYK_P10Request_RSA (int uiKeyIndex, CertInfos certInfo){
        // RSA counterpart of ZAYK_P10Request for device keys only, returning the request as Base64
        // or null on failure. It builds the same name structure, exports the RSA signing public
        // key and encodes the request info, which it hashes with SHA-1. The digest gets a fixed
        // 15-byte prefix, is padded to the modulus size and goes through the device private-key
        // operation, and the result is wrapped into a DER request.
        int rv = 0;

        if (uiKeyIndex < 0) {
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA uiKeyIndex  <0  ERR", 0);
            return null;
        }
        if(certInfo == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA CertInfos isNull  ERR", 0);
            return null;
        }

        PointerByReference handle = new PointerByReference();

        try {
            SGD_NAME_INFO dn = new SGD_NAME_INFO();
            // Name fields are filled exactly as in the SM2 request builders, with the same
            // five-entry limit on OU and O.
            byte[] cn = certInfo.getCn().getBytes("UTF-8");
            System.arraycopy(cn, 0, dn.dn_cn, 0, cn.length);
            dn.dn_cn_len[0] = cn.length;

            if (certInfo.getE() != null) {
                byte[] E = certInfo.getE().getBytes("UTF-8");
                System.arraycopy(E, 0, dn.dn_email, 0, E.length);
                dn.dn_email_len[0] = E.length;
            }

            if (certInfo.getOu() != null) {
                String[] OU = certInfo.getOu().split(",");
                if (OU.length > 5) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA CertInfos OU length >5  ERR", 0);
                    return null;
                }
                for (int j = 0; j < OU.length; j++) {
                    String sp = OU[j];
                    byte[] ou = sp.getBytes("UTF-8");
                    System.arraycopy(ou, 0, dn.dn_ou, 256 * j, ou.length);
                    dn.dn_ou_len[j] = ou.length;
                }
            }

            if (certInfo.getO() != null) {
                String[] O = certInfo.getO().split(",");
                if (O.length > 5) {
                    ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA CertInfos O length >5  ERR", 0);
                    return null;
                }
                for (int j = 0; j < O.length; j++) {
                    String sp = O[j];
                    byte[] o = sp.getBytes("UTF-8");
                    System.arraycopy(o, 0, dn.dn_o, 256 * j, o.length);
                    dn.dn_o_len[j] = o.length;
                }
            }

            if (certInfo.getL() != null) {
                byte[] L = certInfo.getL().getBytes("UTF-8");
                System.arraycopy(L, 0, dn.dn_l, 0, L.length);
                dn.dn_l_len = BitOperator.integerTo1Bytes(L.length);
            }

            if (certInfo.getS() != null) {
                byte[] S = certInfo.getS().getBytes("UTF-8");
                System.arraycopy(S, 0, dn.dn_s, 0, S.length);
                dn.dn_s_len = BitOperator.integerTo1Bytes(S.length);
            }

            byte[] C = certInfo.getC().getBytes("UTF-8");
            System.arraycopy(C, 0, dn.dn_c, 0, C.length);
            dn.dn_c_len = BitOperator.integerTo1Bytes(C.length);

            RSArefPublicKey publicKey = new RSArefPublicKey();

            // Index 0 is not rejected here and is passed straight to the device.
            rv = SDF_ExportSignPublicKey_RSA(uiKeyIndex, publicKey);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA ZAYKSDFLibrary.SDF_ExportSignPublicKey_ECC errCode=" + rv, 0);
                return null;
            }

            ByteBuffer pucEncData = ByteBuffer.allocate(2048);
            IntBuffer puiEncDataLength = IntBuffer.allocate(1);
            puiEncDataLength.array()[0] = 2048;

            // encodeReqInfo_RSA takes the key structure itself, not a flattened byte array, and
            // fills handle for genP10_RSA.
            rv = Pkcs7Library.encodeReqInfo_RSA(handle, dn, publicKey, pucEncData, puiEncDataLength);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA Pkcs7Library.encodeReqInfo errCode=" + rv, 0);
                return null;
            }

            int len = puiEncDataLength.get(0);
            byte[] encodeData = new byte[len];
            pucEncData.get(encodeData, 0, len);

            // The RSA path uses SGD_SHA1 with a null key structure.
            byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SHA1, null, encodeData);

            // Fixed 15-byte block placed in front of the digest; with a 20-byte SHA-1 digest,
            // rsaSignData is 35 bytes.
            final byte[] SHA1_ASN_DATA = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05,
                    0x00, 0x04, 0x14 };

            byte[] rsaSignData = new byte[SHA1_ASN_DATA.length + hashData.length];

            System.arraycopy(SHA1_ASN_DATA, 0, rsaSignData, 0, SHA1_ASN_DATA.length);
            System.arraycopy(hashData, 0, rsaSignData, SHA1_ASN_DATA.length, hashData.length);

            // Pads to publicKey.bits / 8 bytes, the modulus length, so a 2048-bit key gives 256
            // bytes. A null result means padding failed.
            byte[] signPlain = DataTypeChange.pad(ZAYKJceGlobal.PKCSSIGN, rsaSignData, publicKey.bits / 8);
            if (signPlain == null) {
                ZAYKLog.JCE_LOG("----->> pad => engineSign add pad Err", 0);
                return null;
            }

            // The padded block goes through the raw private-key operation, which yields the
            // signature bytes.
            byte[] rsaPriEnc = SDF_InternalPrivateKeyOperation_RSA(uiKeyIndex, signPlain);
            if(rsaPriEnc == null){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA SDF_InternalPrivateKeyOperation_RSA errCode=" + rv, 0);
                return null;
            }

            // 4096 bytes of room, twice the SM2 builders' buffer, with the same in/out length
            // slot.
            ByteBuffer derP10 = ByteBuffer.allocate(4096);
            IntBuffer derP10Len = IntBuffer.allocate(1);
            derP10Len.array()[0] = 4096;

            rv = Pkcs7Library.genP10_RSA(handle, rsaPriEnc, rsaPriEnc.length, derP10, derP10Len);
            if (rv != 0) {
                ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA genP10 Pkcs7Library.genP10 errCode=" + rv, 0);
                return null;
            }

            int p10Len = derP10Len.get(0);
            byte[] p10Data = new byte[p10Len];
            derP10.get(p10Data, 0, p10Len);

            Pkcs7Library.freeP10(handle);

            // Unlike the SM2 builders, this method returns the request as Base64 text.
            return Base64.toBase64String(p10Data);

        } catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ZAYKLog.JCE_LOG("----------------->ZAYK_P10Request_RSA ---> Exception: " + sw.toString(), 0);
            return null;

        } finally {
            Pkcs7Library.freeP10(handle);
        }
    }

    public static String ZAYK_P7EnvelopeEncode(String encCert, byte[] encData){
        // Builds a Base64 PKCS#7 envelope for the holder of encCert and returns null on any
        // failure. A fresh symmetric key and IV are made in Java, and the key is SM2-encrypted to
        // the certificate's public key. The padded data is SM4-CBC encrypted on the device with
        // that key. Pkcs7Library then assembles the certificate, IV, DER key cipher and data
        // cipher.
        int rv = 0;
        KeyGenerator keygen = null;
        if(encCert==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode  encCert is null", 0);
            return null;
        }

        if(encData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode  encData is null", 0);
            return null;
        }

        try{

            byte[] certData = Base64.decode(encCert);
            ByteBuffer certBuffer = ByteBuffer.wrap(certData);

            ByteBuffer encCNData = ByteBuffer.allocate(1024);
            IntBuffer uiCNDataLen = IntBuffer.allocate(1);
            uiCNDataLen.array()[0] = 1024;

            ByteBuffer pucPubData = ByteBuffer.allocate(2048);
            IntBuffer uiPubDataLen = IntBuffer.allocate(1);
            uiPubDataLen.array()[0] = 2048;

            // DecodeCert yields the common name and the public-key bytes; only the public key is
            // used afterwards.
            rv = Pkcs7Library.DecodeCert(certBuffer, certData.length, encCNData, uiCNDataLen, pucPubData, uiPubDataLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->DecodeCert Pkcs7Library.DecodeCert errCode="+rv, 0);
                return null;
            }

            int len = uiPubDataLen.get(0);
            byte[] encPubKey = new byte[len];
            pucPubData.get(encPubKey, 0, len);

            ECCrefPublicKey ecCrefPublicKey = new ECCrefPublicKey();
            // ZAYKDSUtil turns the raw key bytes into the structure form, whereas the verify
            // methods copy the last 64 bytes themselves.
            ZAYKDSUtil.ZAYKSDFDEVICECCrefPublicKeyDecoder(encPubKey, ecCrefPublicKey);

            // The encoded bytes of the generated key become the SM4 key, and the bytes of a second
            // generated key become the IV.
            keygen = KeyGenerator.getInstance("AES");
            SecretKey secretKey = keygen.generateKey();
            byte[] key = secretKey.getEncoded();

            SecretKey secretIV = keygen.generateKey();
            byte[] iv = secretIV.getEncoded();

            ZAYKDEVICEECCCipher cipher = new ZAYKDEVICEECCCipher();
            // The symmetric key is encrypted with SGD_SM2_3 into cipher, which is DER-encoded for
            // the envelope below.
            rv = SDF_ExternalEncrypt_ECC(ecCrefPublicKey, key, cipher);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode ---> SDF_ExternalEncrypt_ECC errCode="+rv, 0);
                return null;
            }

            // Padding adds 1 to 16 bytes, each holding the pad count. 20 bytes of data get 12
            // bytes of 0x0C for 32 in total, and 32 bytes get a full block of sixteen 0x10 bytes
            // for 48. ZAYK_P7EnvelopeDecode removes it by reading the last byte.
            int padLen = 16 - (encData.length % 16);
            byte[] tmpEncData = new byte[encData.length + padLen];
            // Every byte is set to padLen first and the data is then copied over the front,
            // leaving padLen pad bytes at the end.
            for (int i = 0; i < encData.length + padLen; i++){
                tmpEncData[i] = (byte) padLen;
            }
            System.arraycopy(encData, 0, tmpEncData, 0, encData.length);

            // Index 0 with an explicit key. The result keeps the padded length because
            // SDF_Encrypt_EX returns a buffer as long as its input.
            byte[] sm4_cipher = SDF_Encrypt_EX(ZAYKJceGlobal.SGD_SMS4_CBC, 0, key, iv, tmpEncData);

            ByteBuffer derCipherData = ByteBuffer.allocate(1024);
            IntBuffer derCipherDataLen = IntBuffer.allocate(1);
            derCipherDataLen.array()[0] = 1024;

            rv = Pkcs7Library.SM2CipherStructToDer_EX(cipher ,derCipherData, derCipherDataLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode ---> Pkcs7Library.SM2CipherStructToDer_EX errCode="+rv, 0);
                return null;
            }

            // 3072 bytes of room for the finished envelope, using the same in/out length slot.
            ByteBuffer pucEnvelope = ByteBuffer.allocate(3072);
            IntBuffer puiEnvelopeLen = IntBuffer.allocate(1);
            puiEnvelopeLen.array()[0] = 3072;

            // The IV length is passed as 16 whatever the length of iv.
            rv = Pkcs7Library.P7EnvelopeEncode(certBuffer
                    , certData.length
                    , iv
                    , 16
                    , derCipherData
                    , derCipherDataLen.get(0)
                    , sm4_cipher
                    , sm4_cipher.length
                    , pucEnvelope
                    , puiEnvelopeLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode ---> Pkcs7Library.P7EnvelopeEncode errCode="+rv, 0);
                return null;
            }

            byte[] envelope = new byte[puiEnvelopeLen.get(0)];
            pucEnvelope.get(envelope);

            return Base64.toBase64String(envelope);

        }catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode ---> Exception: " + sw.toString(), 0);
            return  null;
        }
    }

    public static byte[] ZAYK_P7EnvelopeDecode(int uiKeyIndex, String encData){
        // Opens an envelope made by ZAYK_P7EnvelopeEncode and returns the plaintext or null.
        // Pkcs7Library splits out the encrypted session key, the encrypted data and the IV, and
        // the key is SM2-decrypted with the device key at uiKeyIndex. The data is then SM4-CBC
        // decrypted with that key and the padding is stripped. Exceptions from decoding or native
        // calls are not caught.
        int rv = 0;

        if(encData == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeEncode  encData is null", 0);
            return null;
        }

        byte[] pucEnvelope = Base64.decode(encData);

        ByteBuffer pucEncSessionKey = ByteBuffer.allocate(1024);
        IntBuffer uiEncSessionKeyLen = IntBuffer.allocate(1);
        uiEncSessionKeyLen.array()[0] = 1024;

        // The encrypted data can be no longer than the envelope, so the envelope length sizes its
        // buffer; the IV buffer gets 64 bytes.
        ByteBuffer pucEncData = ByteBuffer.allocate(pucEnvelope.length);
        IntBuffer uiEncDataLen = IntBuffer.allocate(1);
        uiEncDataLen.array()[0] = pucEnvelope.length;

        ByteBuffer pIV = ByteBuffer.allocate(64);
        IntBuffer uiIVLen = IntBuffer.allocate(1);
        uiIVLen.array()[0] = 64;

        // Each length slot goes in as a capacity and comes back as the actual length.
        rv = Pkcs7Library.P7EnvelopeDecode(pucEnvelope, pucEnvelope.length
                , pucEncSessionKey, uiEncSessionKeyLen
                , pucEncData, uiEncDataLen
                , pIV, uiIVLen);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeDecode --->Pkcs7Library.P7EnvelopeDecode  errCode="+rv, 0);
            return null;
        }

        ZAYKDEVICEECCCipher cipher = new ZAYKDEVICEECCCipher();
        // Converts the DER-encoded key cipher back into the structure SDF_InternalDecrypt_ECC
        // takes.
        rv = Pkcs7Library.SM2CipherDerToStruct_EX(pucEncSessionKey, uiEncSessionKeyLen.get(0), cipher);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeDecode --->Pkcs7Library.SM2CipherDerToStruct_EX  errCode="+rv, 0);
            return null;
        }

        // The recovered key is passed unchanged to SDF_Decrypt_EX with index 0.
        byte[] key = SDF_InternalDecrypt_ECC(uiKeyIndex, cipher);
        if(key == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeDecode --->SDF_InternalDecrypt_ECC  error", 0);
            return null;
        }

        // pucEncData is read from position 0 for the reported length.
        byte[] pucData = new byte[uiEncDataLen.get(0)];
        pucEncData.get(pucData);

        // Only the first 16 bytes of the IV buffer are used, whatever length uiIVLen reports.
        byte[] iv = new byte[16];
        pIV.get(iv);
        byte[] data = SDF_Decrypt_EX(ZAYKJceGlobal.SGD_SMS4_CBC, 0, key, iv, pucData);
        if(data == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeDecode --->SDF_Decrypt_EX  error", 0);
            return null;
        }

        // The last byte gives the pad count, read as a signed Java byte, so values of 0x80 and
        // above are negative and fail the range check. With a last byte of 0x0C, 12 bytes are
        // dropped. Only this byte is checked, not the other pad bytes.
        int padLen = data[data.length - 1];
        if(padLen < 1 || padLen > 16){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7EnvelopeDecode --->padding  error padLen="+padLen, 0);
            return null;
        }
        byte[] outTmp = new byte[data.length - padLen];
        System.arraycopy(data, 0, outTmp, 0, outTmp.length);

        return outTmp;
    }

    public static String ZAYK_P7SignDataEncodeDetach(String signCert ,int uiKeyIndex, byte[] inputData){
        // Detached variant of ZAYK_P7SignDataEncode for device keys only: the signature covers
        // inputData, but the output carries only the certificate and signature, as Base64. The
        // public key for the SM3 digest is exported from the same index that signs.
        int rv = 0;

        if(signCert==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach  signCert is null", 0);
            return null;
        }

        if(inputData == null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach  inputData is null", 0);
            return null;
        }

        try {

            ECCrefPublicKey publicKey = new ECCrefPublicKey();

            // index 0 is not treated specially here and goes to the device export like any other
            // value.
            rv = SDF_ExportSignPublicKey_ECC(uiKeyIndex, publicKey);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach ---> SDF_ExportSignPublicKey_ECC errCode="+rv, 0);
                return null;
            }

            byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SM3, publicKey, inputData);

            ECCSignature pucSignature = new ECCSignature();

            // Nothing is retried here on a zero leading byte; the signature is encoded as the
            // device returns it.
            rv = SDF_InternalSign_ECC(uiKeyIndex, hashData, pucSignature);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach ---> SDF_InternalSign_ECC errCode="+rv, 0);
                return null;
            }

            ByteBuffer derSignData = ByteBuffer.allocate(1024);
            IntBuffer derSignDataLen = IntBuffer.allocate(1);
            derSignDataLen.array()[0] = 1024;

            rv = Pkcs7Library.SM2SignStructToDer(pucSignature, derSignData, derSignDataLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach ---> Pkcs7Library.SM2SignStructToDer errCode=" + rv, 0);
                return null;
            }

            byte[] cert = Base64.decode(signCert);

            ByteBuffer pucSignDataEncode = ByteBuffer.allocate(2048);
            IntBuffer puiSignDataEncodeLen = IntBuffer.allocate(1);
            puiSignDataEncodeLen.array()[0] = 2048;

            // No content is passed, so a verifier must receive inputData separately, as
            // ZAYK_P7SignDataVerifyDetach does.
            rv = Pkcs7Library.P7SignDataEncodeDetach(cert, cert.length, derSignData, derSignDataLen.get(0), pucSignDataEncode, puiSignDataEncodeLen);
            if(rv != 0){
                ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach ---> Pkcs7Library.P7SignDataEncode errCode=" + rv, 0);
                return null;
            }
            byte[] result = new byte[puiSignDataEncodeLen.get(0)];
            pucSignDataEncode.get(result);

            return Base64.toBase64String(result);
        }catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataEncodeDetach ---> Exception: " + sw.toString(), 0);
            return  null;
        }
    }

    public static int ZAYK_P7SignDataVerifyDetach(String P7SignData, byte[] inputData){
        // Verifies a detached Base64 signed-data structure against inputData supplied by the
        // caller, following ZAYK_P7SignDataVerify without the content extraction. Returns 0 on
        // success, -1 for a null structure, and otherwise the first failing library or device
        // code.
        int rv = 0;

        if(P7SignData==null){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerifyDetach  P7SignData is null", 0);
            return -1;
        }

        byte[] decode = Base64.decode(P7SignData);

        ByteBuffer lpCertData = ByteBuffer.allocate(2048);
        IntBuffer ulCertDataLen = IntBuffer.allocate(1);
        ulCertDataLen.array()[0] = 2048;

        ByteBuffer pucSignDigestData = ByteBuffer.allocate(128);
        IntBuffer uiSignDigestDataLen = IntBuffer.allocate(1);
        uiSignDigestDataLen.array()[0] = 128;

        // Only the certificate and DER signature come out of the structure; the caller's inputData
        // stands in for the content.
        rv = Pkcs7Library.P7SignDataDecodeDetach(decode, decode.length, lpCertData, ulCertDataLen, pucSignDigestData, uiSignDigestDataLen);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerifyDetach ---> Pkcs7Library.P7SignDataDecodeDetach errCode=" + rv, 0);
            return rv;
        }

        ECCSignature signature = new ECCSignature();
        rv = Pkcs7Library.SM2SignDerToStruct(pucSignDigestData, uiSignDigestDataLen.get(0), signature);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerifyDetach ---> Pkcs7Library.SM2SignDerToStruct errCode=" + rv, 0);
            return rv;
        }

        ByteBuffer encCNData = ByteBuffer.allocate(1024);
        IntBuffer uiCNDataLen = IntBuffer.allocate(1);
        uiCNDataLen.array()[0] = 1024;

        ByteBuffer pucPubData = ByteBuffer.allocate(2048);
        IntBuffer uiPubDataLen = IntBuffer.allocate(1);
        uiPubDataLen.array()[0] = 2048;

        rv = Pkcs7Library.DecodeCert(lpCertData, ulCertDataLen.get(0), encCNData, uiCNDataLen, pucPubData, uiPubDataLen);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerifyDetach Pkcs7Library.DecodeCert errCode="+rv, 0);
            return rv;
        }

        int len = uiPubDataLen.get(0);
        byte[] encPubKey = new byte[len];
        pucPubData.get(encPubKey, 0, len);

        ECCrefPublicKey ecCrefPublicKey = new ECCrefPublicKey();
        ecCrefPublicKey.bits = 256;
        // As in the attached verify, the last 64 bytes of the key data are taken as x then y.
        System.arraycopy(encPubKey, encPubKey.length - 32 - 32, ecCrefPublicKey.x, 32, 32);
        System.arraycopy(encPubKey, encPubKey.length - 32, ecCrefPublicKey.y, 32, 32);

        // With a null inputData, SDF_Hash throws on its length inside its own try and returns
        // null. Verification then runs on a null digest, which the wrapper reports as 1.
        byte[] hashData = SDF_Hash(ZAYKJceGlobal.SGD_SM3, ecCrefPublicKey, inputData);

        rv = SDF_ExternalVerify_ECC(ecCrefPublicKey, hashData, signature);
        if(rv != 0){
            ZAYKLog.JCE_LOG("----------------->ZAYK_P7SignDataVerifyDetach SDF_ExternalVerify_ECC errCode="+rv, 0);
            return rv;
        }

        return rv;
    }
}
