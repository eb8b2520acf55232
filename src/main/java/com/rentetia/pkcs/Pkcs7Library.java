package com.rentetia.pkcs;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.PointerByReference;
import com.rentetia.mmk.ECCSignature;
import com.rentetia.mmk.RSArefPublicKey;
import com.rentetia.mmk.ZAYKDEVICEECCCipher;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Binds the static native methods below to the cocrypto library by JNA direct mapping. Each int
 * result is a status to compare with COR_OK.
 */
public class Pkcs7Library  implements Library {

    /**
     * 动态库名称
     */
    public static final String JNA_LIBRARY_NAME = "cocrypto";

    /**
     * 日志文件
     */
    public static final String LOGNAME ="cocrypto.log";

    static {
        // Loads the library by name. If it is missing, this throws during class initialisation and
        // every later use of this class fails.
        NativeLibrary.getInstance(Pkcs7Library.JNA_LIBRARY_NAME);
        // Registers the natives of this class against the loaded library. Without it, each native
        // call throws UnsatisfiedLinkError.
        Native.register(Pkcs7Library.JNA_LIBRARY_NAME);
    }

    // error code
    public static final int COR_OK = 0;

    /**
     * Non-zero statuses from the native functions. Callers compare results only by number, so
     * these must stay equal to the library's own values.
     */
    public static final int COR_BN_ERR = 0x1;
    public static final int COR_EC_KEY_ERR = 0x2;
    public static final int COR_EC_OP_ERR = 0x3;
    public static final int COR_BUF_TOO_SMALL = 0x4;
    public static final int COR_ARGUMENTS_BAD = 0x5;
    public static final int COR_INVALID_CIPHERTEXT = 0x6;
    public static final int COR_SM2_LIB_ERR = 0x7;
    public static final int COR_MALLOC_ERR = 0x8;
    public static final int COR_NEWCLASS_ERR = 0x9;
    public static final int COR_SET_PARAMETER_ERR = 0xa;
    public static final int COR_DERENCODE_ERR = 0xb;
    public static final int COR_ENCODE_ERR = 0x8;
    public static final int COR_INPUTDATA_ERR = 0xc;
    public static final int COR_DERDECODE_ERR = 0xd;

    /**
     * Also sizes the name buffers of SGD_NAME_INFO. Changing it changes that structure's layout,
     * which must match the native side.
     */
    public static final int SGD_MAX_NAME_SIZE = 256;
    /**
     * Same as the 64-byte x and y arrays of ECCCipher and c1 of the SM2 cipher structures. Those
     * arrays use literals, so changing this does not resize them.
     */
    public static final int SM2_MAX_LEN =64;

    /**
     * pulTotalBits is a buffer rather than an int because the native side writes the result back
     * through it. reqPtr receives the encoded request info.
     */
    public static native int encodeReqInfo(PointerByReference pNamePtr, SGD_NAME_INFO sgdNameInfo, ByteBuffer pubKeyPtr, int pubKeyLen, ByteBuffer reqPtr, IntBuffer pulTotalBits);
    /**
     * pbSign is a Java array with a separate length. JNA copies the array to native memory for the
     * call and back afterwards, so nSignLen must not exceed pbSign.length.
     */
    public static native int genP10(PointerByReference pNamePtr, byte[] pbSign, int nSignLen, ByteBuffer inReqPtr, IntBuffer pulTotalBits);

    /**
     * RSA variant: it takes the public key as an RSArefPublicKey structure instead of a buffer
     * with a length.
     */
    public static native int encodeReqInfo_RSA(PointerByReference pNamePtr, SGD_NAME_INFO sgdNameInfo, RSArefPublicKey pubKeyPtr, ByteBuffer reqPtr, IntBuffer pulTotalBits);
    /**
     * The signature length is passed, not taken from pbSign.length, so the two must agree.
     */
    public static native int genP10_RSA(PointerByReference pNamePtr, byte[] pbSign, int nSignLen, ByteBuffer inReqPtr, IntBuffer pulTotalBits);

    /**
     * Takes the same PointerByReference type as encodeReqInfo and genP10 through pNamePtr.
     */
    public static native int freeP10(PointerByReference pNamePtr);

    /**
     * @功能：验证SM2签名结果正确与否
     * @param pbData: 待验证的数据的杂凑值
     * @param nDataLen: 待验证数据的杂凑值的长度 ；现有SM2 算法，该长度恒定为32 bytes
     * @param pPubKey: 公钥信息
     * @param pSignData: 待验证的签名结果值
     * @return    安全状态码    *
     */
    public static native int SM2Verify(ByteBuffer pbData, int nDataLen, ByteBuffer pPubKey, ByteBuffer pSignData);

    /**
     * @功能：生成SM2密钥对
     * @param pPubKey: 公钥信息
     * @param pPriKey: 私钥信息
     * @return    安全状态码    *
     */
    public static native int GenSM2KeyPair(ByteBuffer pPubKey, ByteBuffer pPriKey);

    /**
     * @功能：SM2公钥加密
     * @param pPubKey: 公钥信息
     * @param pbPlainData: 待加密的原始数据
     * @param nPlainDataLen: 待加密的原始数据长度
     * @param pCipherData: SM2加密数据结构
     * @return    安全状态码    *
     */
    public static native int SM2Encrypt(ByteBuffer pPubKey, ByteBuffer pbPlainData, int nPlainDataLen, SM2_CIPHER_PTR_struct pCipherData);

    /**
     * @功能：SM2私钥解密
     * @param pPriKey: 私钥信息
     * @param pCipherData: SM2加密数据结构
     * @param pbPlainData: 解密后的原始数据
     * @param nPlainDataLen: 解密后的原始数据长度
     * @return    安全状态码    *
     */
    public static native int SM2Decrypt(ByteBuffer pPriKey, SM2_CIPHER_PTR_struct  pCipherData, ByteBuffer pbPlainData, IntBuffer nPlainDataLen);

    /**
     * @功能：使用SM2密钥对签名
     * @param pPriKey: 私钥信息, 用来标识生成的签名值的真实性 ;
     * @param pbData: 待签名的数据的杂凑值
     * @param nDataLen: 待签名数据的杂凑值的长度 ；现有SM2 算法，该长度恒定为32 bytes
     * @param pSignData: 生成的签名结果值
     * @param nSignDataLen: 生成的签名结果值的长度
     * @return    安全状态码    *
     */
    public static native int SM2Sign(ByteBuffer pPriKey, ByteBuffer pbData, int nDataLen, ByteBuffer pSignData, IntBuffer nSignDataLen);

    /**
     * @功能：HASH值计算
     * @param pbData: 待做HASH处理的数据
     * @param nDataLen: 数据长度
     * @param pHashData: HASH结果值 32 bytes长
     * @return    安全状态码    *
     */
    public static native int SM3_do(ByteBuffer pbData, int nDataLen, ByteBuffer pHashData);

    /**
     * @功能：HASH值计算, 带用户ID
     * @param pUserId: 国密报文中定义的用户ID
     * @param pbData: 待做HASH处理的数据
     * @param nDataLen: 数据长度
     * @param pHashData: HASH结果值 32 bytes长
     * @return    安全状态码    *
     */
    public static native int SM3_do_ID(ByteBuffer pUserId, int nIDLen, ByteBuffer pbData, int nDataLen, ByteBuffer pHashData);

    /**
     * @功能：对称密钥加密后的数据,进行信封封装
     * @参数： pCert 接收者的加密证书
     * @参数： nCertLen 证书长度
     * @参数： pbIV 对称加密(SM4-CBC)的IV
     * @参数： nIVLen IV长度
     * @参数： pbEncKey SM2公钥加密的对称密钥，Der格式
     * @参数： nEncKeyLen 加密的对称密钥长度
     * @参数： pbEncData 对称密钥加密后的数据
     * @参数： nEncDataLen 加密后的数据长度
     * @参数： p_pbEnvelope 用户可以NULL走流程，获取需要的缓冲区
     * @参数： p_nEnvelopeLen 信封长度
     */
    public static native int P7EnvelopeEncode(ByteBuffer pCert, int nCertLen, byte[] pbIV,
                                                     int nIVLen,
                                                     ByteBuffer pbEncKey, int nEncKeyLen,
                                                     byte[] pbEncData, int nEncDataLen,
                                                     ByteBuffer p_pbEnvelope, IntBuffer p_nEnvelopeLen);

    /************************************************************************/
    /*
     * @功能：解析信封封装后的对称密钥加密数据
     * @参数： pbEnvelope 待解密的数据
     * @参数： nEnvelopeLen 待解密的数据长度
     * @参数： p_pbEncKey SM2公钥加密的对称密钥，Der格式
     * @参数： p_nEncKeyLen 接收加密的对称密钥的缓冲区大小.
     * @参数： p_pbEncData 对称密钥加密的数据
     * @参数： p_nEncDataLen 加密的数据的实际长度
     * @参数： p_pbIV 对称加密的IV
     * @参数： p_nIVLen IV长度
     */
    /************************************************************************/
    public static native int P7EnvelopeDecode(byte[] pbEnvelope, int nEnvelopeLen,
                                                     ByteBuffer p_pbEncKey, IntBuffer p_nEncKeyLen,
                                                     ByteBuffer p_pbEncData, IntBuffer p_nEncDataLen,
                                                     ByteBuffer p_pbIV, IntBuffer p_nIVLen);

    /************************************************************************/
    /* 数字签名并进行P7封装
     * @功能： 数字签名并进行P7封装
     * @参数： pSignCert 签名证书
     * @参数： dwCertLen 签名证书长度
     * @参数： pbInData 待签名的数据
     * @参数： nInDataLen 待签名的数据长度
     * @参数： pbSign 签名值，Der格式（与签名证书的私钥对应）
     * @参数： nSignLen 签名值长度
     * @参数： p_pbP7Signeddata P值
     * @参数： p_nP7SigneddataLen P值长度
     */
    /************************************************************************/
    public static native int P7SignDataEncode(byte[] pSignCert, int dwCertLen,
                                                     byte[] pbInData, int nInDataLen,
                                                     ByteBuffer pbSign, int nSignLen,
                                                     ByteBuffer p_pbP7Signeddata, IntBuffer p_nP7SigneddataLen);

    /************************************************************************/
    /* 数字签名 验签
     * @功能： 数字签名 验签
     * @参数： pbP7SignData 传入待验签
     * @参数： nP7SignDataLen 待验签数据长度
     * @参数： p_pbSignCert 签名证书
     * @参数： p_nSignCertLen 签名证书长度
     * @参数： p_pbSrcInData 签名的原文
     * @参数： p_nSrcInDataLen 原文长度
     * @参数： p_pbSign 签名值，Der格式
     * @参数： p_nSignLen 根据实际传输的值大小赋
     */
    /************************************************************************/
    public static native int P7SignDataDecode(byte[] pbP7SignData, int nP7SignDataLen,
                                                     ByteBuffer p_pbSignCert, IntBuffer p_nSignCertLen,
                                                     ByteBuffer p_pbSrcInData, IntBuffer p_nSrcInDataLen,
                                                     ByteBuffer p_pbSign, IntBuffer p_nSignLen);

    /************************************************************************/
    /* P7 数字签名分离验证
     * @功能： P7 数字签名分离验证
     * @参数： pbP7SignData 传入待验证P值
     * @参数： nP7SignDataLen P值长度
     * @参数： p_pbSignCert 签名证书
     * @参数： p_nSignCertLen 证书长度
     * @参数： p_pbSign 签名值，Der格式
     * @参数： p_nSignLen 签名值长度
     */
    /************************************************************************/
    public static native int P7SignDataDecodeDetach(byte[] pbP7SignData, int nP7SignDataLen,
                                                           ByteBuffer p_pbSignCert, IntBuffer p_nSignCertLen,
                                                           ByteBuffer p_pbSign, IntBuffer p_nSignLen);

    /************************************************************************/
    /* P7SignDataEncodeDetach
     * @功能： P7 数字签名分离
     * @参数： pSignCert 签名证书
     * @参数： dwCertLen 签名证书长度
     * @参数： pbSign 签名值，Der格式
     * @参数： nSignLen 签名值长度
     * @参数： p_pbSignedData P值
     * @参数： p_nSignedDataLen P值长度
     */
    /************************************************************************/
    public static native int P7SignDataEncodeDetach(byte[] pSignCert, int dwCertLen,
                                                           ByteBuffer pbSign, int nSignLen,
                                                           ByteBuffer p_pbSignedData, IntBuffer p_nSignedDataLen);

    /************************************************************************/
    /* DecodeCert
     * @功能： 解析Base64证书
     * @参数： pbCertBlob 传入Base64证书
     * @参数： dwCertLen 证书长度
     * @参数： p_pbNameList
     * @参数： p_nNameListLen
     * @参数： p_pbPublicKey
     * @参数： p_nPublicKeyLen
     */
    /************************************************************************/
    public native static int DecodeCert(ByteBuffer pbCertBlob, int dwCertLen,
                                                ByteBuffer p_pbNameList, IntBuffer p_nNameListLen,
                                                ByteBuffer p_pbPublicKey, IntBuffer p_nPublicKeyLen);


    /**
     * @功能:	转换SM2 数字签名格式
     * @参数:	pDerValue SM2 数字签名 Der格式
     * @参数:   iDerLen Pder 长度
     * @参数:   pECCSignature SM2 数字签名 结构体
     * @参数：返回值 安全状态码
     */
    public native static int SM2SignDerToStruct(ByteBuffer pDerValue, int iDerLen, ECCSignature pECCSignature);



    /**
     * @功能:	转换SM2 数字签名格式
     * @参数:	ptr SM2 数字签名 结构体
     * @参数:   pDerValue SM2 数字签名 Der格式
     * @参数:   iDerLen Pder 长度
     * @参数：返回值 安全状态码
     */
    public native static int SM2SignStructToDer(ECCSignature ptr, ByteBuffer pDerValue, IntBuffer iDerLen);



    /**
     * @功能:	转换SM2 密文格式
     * @参数:	pDerValue SM2 密文 Der格式
     * @参数:   iDerLen
     * @参数:   Cipher
     * @参数：返回值 安全状态码
     */
    public native static int SM2CipherDerToStruct_EX(ByteBuffer pDerValue, int iDerLen, ZAYKDEVICEECCCipher Cipher);



    /**
     * @功能:	转换SM2 密文格式
     * @参数:	ptr
     * @参数:   pDerValue
     * @参数:   iDerLen
     * @参数：返回值 安全状态码
     */
    public native static int SM2CipherStructToDer_EX(ZAYKDEVICEECCCipher ptr, ByteBuffer pDerValue, IntBuffer iDerLen);


}
