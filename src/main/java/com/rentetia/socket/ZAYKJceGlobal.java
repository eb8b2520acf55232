package com.rentetia.socket;

import com.sun.jna.Pointer;

/**
 * Shared settings and constants. Every field is public static and not final, so any class can
 * change them at run time.
 */
public class ZAYKJceGlobal {

	public static int JCE_LOG_ERR = 0;
	public static int JCE_LOG_DEBUG = 1;
	public static int JCE_LOG_INFO = 2;

	public static String DEBUG_LOG_FILE_NAME = "Zayk_Debug_Log";
	public static String ERR_LOG_FILE_NAME = "Zayk_ERR_Log";

	/**
	 * ZAYK密码卡Session管理
	 */
	public static int SESSIONNUM = 100;
	/**
	 * Slot i holds the session opened by ZAYK_Init. SESSIONNUM is read once when this array is
	 * created, so changing it later does not resize the array.
	 */
	public static Pointer ZAYK_Session[] = new Pointer[SESSIONNUM];
	
	/**
	 * Key Manager Device Infomation
	 */
	public static int GETKEYDEVICE = 0;					//getKey Conf配置中要显示的Hsm

	/**
	 * JCE Version Infomation
	 */
	public static int JCEVERSION = 1;					//安全库版本信息
	/**
	 * ZAYK_Init sets this to 1 only after the device and every session opened. Otherwise it stays
	 * 0.
	 */
	public static int INITFLAG = 0;						//判断是否初始化

	/**
	 * =====ZAYK ALGRITHM===
	 */
	public static int SGD_RSA = 0x00010000;//RSA
	/**
	 * Built by OR with SGD_RSA, e.g. 0x00010000 | 0x00000100 = 0x00010100. RSA_ENC gives
	 * 0x00010200.
	 */
	public static int SGD_RSA_SIGN= SGD_RSA|0x00000100;//RSA签名
	public static int SGD_RSA_ENC = SGD_RSA|0x00000200;//RSA加密

	public static int SGD_SM2 = 0x00020100; //sm2
	public static int SGD_SM2_1 = 0x00020200;//sm2签名及验签
	public static int SGD_SM2_2 = 0x00020400;//sm2密钥交换协制密钥
	public static int SGD_SM2_3 = 0x00020800;//sm2加密及解密

	public static int SM2KeyLen = 256; //sm2 support max key length
	/**
	 * HashAlg(杂凑算法)
	 */
	public static int SGD_SM3 = 0x00000001;
	public static int SGD_SHA1 = 0x00000002;
	public static int SGD_SHA256 = 0x00000004;

	/**
	 * PSCS7 Structure
	 *
	 */
	public static int PKCSSIGN = 0X00000001;
	public static int PKCSENC = 0X00000002;
	/**
	 * Symmetric Key Algorithm
	 */
	public static int JCE_SM1 = 1;
	public static int JCE_SM4 = 2;//国密 SMS4

	/**
	 * Cipher MODE
	 */
	//symmetric key encrypt
	public static int JCE_ENC = 1;
	//symmetric key decrypt
	public static int JCE_DEC = 2;
	//sm1 encrpt mode
	public static int SGD_SM1_ECB = 0x00000101;
	public static int SGD_SM1_CBC = 0x00000102;
	public static int SGD_SM1_MAC = 0x00000110;
	public static int SGD_SM1_CTR = 0x00000120;
	public static int SGD_SM1_XTS = 0x00000140;//双分组
	//sms4 encrpt mode
	public static int SGD_SMS4_ECB = 0x00000401;
	public static int SGD_SMS4_CBC = 0x00000402;
	public static int SGD_SMS4_MAC = 0x00000210;
	public static int SGD_SMS4_XTS=0x00000440;
	public static int SGD_SMS4_CTR=0x00000410;

	public static int SGD_DES_ECB = 0x00001001;
	public static int SGD_DES_CBC = 0x00001002;
	public static int SGD_DES_MAC = 0x00001010;

	public static int SGD_3DES_ECB = 0x00002001;
	public static int SGD_3DES_CBC = 0x00002002;
	public static int SGD_3DES_MAC = 0x00002010;

	public static int SGD_AES_ECB = 0x00004001;
	public static int SGD_AES_CBC = 0x00004002;
	public static int SGD_AES_MAC = 0x00004010;
    public static int SGD_AES_XTS=0x00004040;
    public static int SGD_AES_CTR=0x00004020;
	
	/**
	 * 基础错误
	 */
	public static int SGD_PARA_ERR = 0x10003001;			//参数错误
	public static int SGD_CARD_OPER_ERR = 0x10003002;		//密码卡操作错误
	public static int SGD_OPER_EXP_ERR = 0x10003003;		//相关操作异常，可见e.getMessage()
	public static int SGD_SELECT_SESSION_ERR = 0x10003004;	//SESSION无法正确选取
	
}
