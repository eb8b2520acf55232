/*
 * Binds a native SDF cryptographic device API to Java through JNA direct mapping, and defines the
 * algorithm identifiers and status codes the calls use. Loading the class picks a library name
 * from the operating system and registers this class's native methods against it. A caller opens a
 * device, opens a session with that device handle, then passes the session handle to the remaining
 * calls. Calls that create session keys or agreement state hand back handles through
 * PointerByReference for later calls to consume. Every native method returns an int status to
 * compare with SDR_OK.
 */
package com.rentetia.mmk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ZAYKSDFLibrary implements Library {
    public static final String JNA_LIBRARY_NAME_WIN = "ZAYKSDF";      
    public static final String JNA_LIBRARY_NAME_LINUX = "zayk";   

    /**
     * Lower-cased once at class load so the substring checks below ignore case; "Linux" becomes
     * "linux".
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    static { // 在类初加载时执行一次
        // The two checks are independent. On an OS matching neither, nothing is registered, and
        // calling any native method throws UnsatisfiedLinkError.
        if (OS.indexOf("windows") >= 0) {
            // getInstance loads the library by name before Native.register binds the native
            // methods. If the library cannot be found, the error is thrown inside this static
            // block, so the class fails to initialize.
            NativeLibrary.getInstance(JNA_LIBRARY_NAME_WIN);
            Native.register(JNA_LIBRARY_NAME_WIN);
        }
        if (OS.indexOf("linux") >= 0) {
            NativeLibrary.getInstance(JNA_LIBRARY_NAME_LINUX);
            Native.register(JNA_LIBRARY_NAME_LINUX);
        }
    }

    /**
     * Bytes per ECC coordinate or scalar; ECCrefPrivateKey sizes D as twice this, 64 bytes.
     */
    public static final int ECC_KEY_BYTE_LEN = 32;
    public static final int RAS_KEY_BYTE_LEN = 256;

    /*
     *ECC
     */
    public static final int ECCref_MAX_LEN  =64;       

    /*
     **算法标识
     */
    public static final int SGD_SM3		=0x00000001;
    /**
     * Hash identifiers are single bits: SM3 0x1, SHA1 0x2, SHA256 0x4. They continue below with
     * SHA512 0x8 through MD5 0x40, so each digest has its own bit.
     */
    public static final int SGD_SHA1 	=0x00000002;
    public static final int SGD_SHA256	=0x00000004;
    /**
     * These three values are the same as SGD_ECC_1 to SGD_ECC_3 below, so either name passes the
     * same identifier to the library.
     */
    public static final int SGD_SM2_1	=0x00020200;
    public static final int SGD_SM2_2	=0x00020400;
    public static final int SGD_SM2_3	=0x00020800;


    /**
     * Block-cipher identifiers pair a family prefix with a mode bit, ECB 0x1 and CBC 0x2; DES,
     * 3DES and AES below follow the same pattern.
     */
    public static final int SGD_SMS4_ECB =0x00000401;
    public static final int SGD_SMS4_CBC =0x00000402;
    /*
    *返回值定义
    */
    public static final int SDR_OK				=	0x0;
    /**
     * Each error code is this base plus an offset, e.g. SDR_KEYNOTEXIST = 0x01000000 + 0x8 =
     * 0x01000008. SDR_OK is zero, so a status check compares against zero.
     */
    public static final int SDR_BASE						 =	0x01000000;	
    /*常用错误码*/
	 public static final int SDR_UNKNOWERR					 =(SDR_BASE + 0x00000001);
	 public static final int SDR_NOTSUPPORT				 =(SDR_BASE + 0x00000002);
	 public static final int SDR_COMMFAIL					 =(SDR_BASE + 0x00000003);
	 public static final int SDR_HARDFAIL					 =(SDR_BASE + 0x00000004);
	 public static final int SDR_OPENDEVICE				 =(SDR_BASE + 0x00000005);
	 public static final int SDR_OPENSESSION				 =(SDR_BASE + 0x00000006);
	 public static final int SDR_PARDENY					 =(SDR_BASE + 0x00000007);
	 public static final int SDR_KEYNOTEXIST				 =(SDR_BASE + 0x00000008);
	 public static final int SDR_ALGNOTSUPPORT			 =(SDR_BASE + 0x00000009);
	 public static final int SDR_ALGMODNOTSUPPORT	 =(SDR_BASE + 0x0000000A);
	 public static final int SDR_PKOPERR					 =(SDR_BASE + 0x0000000B);
	 public static final int SDR_SKOPERR					 =(SDR_BASE + 0x0000000C);
	 public static final int SDR_SIGNERR					 =(SDR_BASE + 0x0000000D);
	 public static final int SDR_VERIFYERR				 =(SDR_BASE + 0x0000000E);
	 public static final int SDR_SYMOPERR					 =(SDR_BASE + 0x0000000F);
	 public static final int SDR_STEPERR					 =(SDR_BASE + 0x00000010);
	 public static final int SDR_FILESIZEERR				 =(SDR_BASE + 0x00000011);
	 public static final int SDR_FILENOEXIST				 =(SDR_BASE + 0x00000012);
	 public static final int SDR_FILEOFSERR				 =(SDR_BASE + 0x00000013);
	 public static final int SDR_KEYTYPEERR				 =(SDR_BASE + 0x00000014);
	 public static final int SDR_KEYERR  						=(SDR_BASE + 0x00000015);
	 public static final int SDR_SESSION_ERR				 =(SDR_BASE + 0x00000017);
	 public static final int SDR_DATA_LENGTH_ERR		 =(SDR_BASE + 0x00000018);
	 public static final int SDR_DATA_IS_NULL				 =(SDR_BASE + 0x00000019);
	 public static final int SDR_MEMORY_ERR				 =(SDR_BASE + 0x0000001A);
	 public static final int SDR_REC_TYPT_ERR				 =(SDR_BASE + 0x0000001B);
	 public static final int SDR_REC_DATAT_ERR		 =(SDR_BASE + 0x0000001C);
	 public static final int SDR_SEND_REC_ERR			 =(SDR_BASE + 0x0000001D);
	 public static final int SDR_REC_CODE_ERR				 =(SDR_BASE + 0x0000001E);
	 public static final int SDR_CLOSEDEVICE				 =(SDR_BASE + 0x0000001F);
	 public static final int SDR_INPUTDATA_ASN1_ERR	 =(SDR_BASE + 0x00000020);
	 public static final int SDR_RECDATAT_ASN1_ERR =(SDR_BASE + 0x00000021);

	 /*软件安全设备定义的错误码*/
	 public static final int SDR_BUFFER_TOO_SMALL			 =(SDR_BASE + 0x00020101);
	 /**
	  * These codes sit at base + 0x00020100 and above, e.g. SDR_DATA_SIZE = 0x01020103.
	  * Numerically, SDR_DATA_PAD (0x01020102) comes before it, although it is declared after.
	  */
	 public static final int SDR_DATA_SIZE						 =(SDR_BASE + 0x00020103);
	 public static final int SDR_DATA_PAD							 =(SDR_BASE + 0x00020102);
	 public static final int SDR_CRYPTO_NOT_INIT			 =(SDR_BASE + 0x00020104);
	
    /*ENC
     * 加密算法
     */

    //非对称算法
    public static final int SGD_RSA_ENC	=	   0x00010200;
    public static final int SGD_RSA_SIGN =	   0x00010100;

    public static final int SIGNKEY    =        0x00010000;
    public static final int ENCKEY    =        0x00020000;

    //对称算法
    public static final int SGD_DES_ECB    = 0x00001001;
    public static final int SGD_DES_CBC	=	  0x00001002;
    public static final int	SGD_DES_CFB	  =	0x00001004;
    public static final int	SGD_DES_OFB	 =  0x00001008;
    public static final int	SGD_DES_MAC		=  0x00001010;
    public static final int	SGD_3DES_ECB	=  0x00002001;
    public static final int	SGD_3DES_CBC	=  0x00002002;
    public static final int	SGD_3DES_CFB	=  0x00002004;
    public static final int	SGD_3DES_OFB	 = 0x00002008;
    public static final int	SGD_3DES_MAC	 = 0x00002010;
    /**
     * The SGD_AES_* and SGD_AES128_* constants hold identical values, so the unsized AES names
     * select the same identifiers as the 128-bit ones.
     */
    public static final int	SGD_AES_ECB      = 0x000041C3;
    public static final int	SGD_AES_CBC      = 0x00004002;
    public static final int	SGD_AES_CFB      = 0x00004004;
    public static final int	SGD_AES_OFB      = 0x00004008;
    public static final int	SGD_AES_MAC      = 0x00004010;
    public static final int	SGD_AES128_ECB      = 0x000041C3;
    public static final int	SGD_AES128_CBC      = 0x00004002;
    public static final int	SGD_AES128_CFB      = 0x00004004;
    public static final int	SGD_AES128_OFB      = 0x00004008;
    public static final int	SGD_AES128_MAC      = 0x00004010;
    /**
     * AES256 uses the 0x8000 family with the shared mode bits: ECB 1, CBC 2, CFB 4, OFB 8, MAC
     * 0x10.
     */
    public static final int	SGD_AES256_ECB      = 0x00008001;
    public static final int	SGD_AES256_CBC      = 0x00008002;
    public static final int	SGD_AES256_CFB      = 0x00008004;
    public static final int	SGD_AES256_OFB      = 0x00008008;
    public static final int	SGD_AES256_MAC      = 0x00008010;

    // 非对称密算法标识
    public static final int SGD_ECC         =  0x00020100;
    public static final int SGD_ECC_1         =  0x00020200;
    public static final int SGD_ECC_2         =  0x00020400;
    public static final int SGD_ECC_3         =  0x00020800;
    
    //杂凑算法
    public static final int SGD_SHA512		= 0x00000008;
    public static final int SGD_SHA224		= 0x00000010;
    public static final int SGD_SHA384		= 0x00000020;
    public static final int SGD_MD5			=	0x00000040;

//ECC签名算法
    public static final int SGD_SHA1_ECC	=     0x00080002;
    public static final int SGD_SHA256_ECC  =     0x00080004;
    public static final int SGD_SHA512_ECC  =     0x00080008;
    public static final int SGD_SHA224_ECC  =     0x00080010;
    public static final int SGD_SHA384_ECC  =     0x00080020;

    /**
     * The device handle comes back in phDeviceHandle. Its getValue() is the Pointer that
     * SDF_OpenSession and SDF_CloseDevice take.
     */
    public static native int SDF_OpenDevice(PointerByReference phDeviceHandle);
    
    public static native int SDF_CloseDevice(Pointer hDeviceHandle); 
    
    /**
     * Needs a device handle from SDF_OpenDevice. The session handle written here is the first
     * argument of every other call except the device open and close.
     */
    public static native int SDF_OpenSession(Pointer hDeviceHandle,PointerByReference phSessionHandle);
    
    public static native int SDF_CloseSession(Pointer hSessionHandle); 

	/**
	 * JNA writes a Structure argument to native memory before the call and reads it back
	 * afterwards, so output structures such as this one are filled in place.
	 */
	public static native int SDF_GetDeviceInfo(Pointer hSessionHandle, DEVICEINFO pstDeviceInfo); 

	/**
	 * uiLength is the number of random bytes requested into pucRandom.
	 */
	public static native int SDF_GenerateRandom(Pointer hSessionHandle, int uiLength, byte[] pucRandom); 

	/**
	 * Deprecated Pointer overloads sit beside ByteBuffer ones throughout this class. Direct
	 * mapping binds by method name, so both overloads of a name reach the same native symbol.
	 */
	@Deprecated
	public static native int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, Pointer pucPassword, int uiPwdLength); 
	/**
	* The password is a byte array{@code char}
	*/
	public static native int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, ByteBuffer pucPassword, int uiPwdLength); 

	/**
	* start from 1
	*/
	public static native int SDF_ReleasePrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex); 

    /*
	   以内部RSA公钥加密的形式导出内部RSA公钥对的一个对称会话密钥
    */
   @Deprecated
   public static native int SDF_GenerateKeyWithIPK_RSA(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, Pointer pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle); 
   /**
   * uiIPKIndex start from 1
   */
   public static native int SDF_GenerateKeyWithIPK_RSA(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, ByteBuffer pucKey, IntBuffer puiKeyLength, PointerByReference phKeyHandle); 

   /**
    * phKeyHandle receives a session key handle. SDF_Encrypt, SDF_Decrypt and SDF_CalculateMAC take
    * that handle, and SDF_DestroyKey frees it.
    */
   @Deprecated
   public static native int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, Pointer pucKey, int uiKeyLength, PointerByReference phKeyHandle); 
   /**
   * uiISKIndex start from 1
   */
   public static native int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, ByteBuffer pucKey, int uiKeyLength, PointerByReference phKeyHandle); 
   /**
   * uiKeyIndex start from 1
   */
   public static native int SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKey pucPublicKey);

   /**
    * The caller supplies the ECCrefPublicKey, and the exported key is read back into its fields
    * after the call.
    */
   public static native int SDF_ExportEncPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

   /**
    * Same shape as the encryption-key export above, but for the signing key at uiKeyIndex.
    */
   public static native int SDF_ExportSignPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey pucPublicKey);

   /**
    * Both key structures are outputs filled by the call; the private half lands in
    * ECCrefPrivateKey's bits and D fields.
    */
   public static native int SDF_GenerateKeyPair_ECC(Pointer hSessionHandle, int uiAlgID, int uiKeyBits, ECCrefPublicKey pucPublicKey,
    		ECCrefPrivateKey pucPrivateKey);

   /**
    * The RSA counterpart: both RSAref structures are outputs, sized by uiKeyBits.
    */
   public static native int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle, int uiKeyBits, RSArefPublicKey pucPublicKey, RSArefPrivateKey pucPrivateKey);

   /**
   * uiIPKIndex start from 1
   */
   public static native int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, ZAYKDEVICEECCCipher pucKey,PointerByReference phKeyHandle);

   /**
    * Takes an external ECCrefPublicKey rather than an internal key index. The wrapped key written
    * to pucKey can be flattened with StructTransform.ZAYK_ECCCipherToByte.
    */
   public static native int SDF_GenerateKeyWithEPK_ECC(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, ECCrefPublicKey pucPublicKey,
		   ZAYKDEVICEECCCipher pucKey,PointerByReference phKeyHandle);
   /**
   * uiISKIndex start from 1
   */
   public static native int SDF_ImportKeyWithISK_ECC(Pointer hSessionHandle, int uiISKIndex, ZAYKDEVICEECCCipher pucKey, PointerByReference phKeyHandle); 

   /**
    * Starts the sponsor side of key agreement. phAgreementHandle receives a handle whose
    * getValue() is later passed as the agreement Pointer to SDF_GenerateKeyWithECC.
    */
   @Deprecated
   public static native int SDF_GenerateAgreementDataWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits,
		   Pointer pucSponsorID, int uiSponsorIDLength, ECCrefPublicKey pucSponsorPublicKey,ECCrefPublicKey pucSponsorTmpPublicKey,  PointerByReference phAgreementHandle);
   /**
   * uiISKIndex start from 1
   */
   public static native int SDF_GenerateAgreementDataWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits,
		   ByteBuffer pucSponsorID, int uiSponsorIDLength, ECCrefPublicKey pucSponsorPublicKey,ECCrefPublicKey pucSponsorTmpPublicKey,  PointerByReference phAgreementHandle);

   /**
    * Takes the agreement handle as a plain Pointer, not the PointerByReference that produced it,
    * and writes the derived session key handle to phKeyHandle.
    */
   @Deprecated
   public static native int SDF_GenerateKeyWithECC(Pointer hSessionHandle,Pointer pucResponseID, int uiResponseIDLength, 
		   ECCrefPublicKey pucResponsePublicKey,ECCrefPublicKey pucResponseTmpPublicKey, Pointer phAgreementHandle, PointerByReference  phKeyHandle);
   /**
    * Responder ID, responder public key and temporary public key complete the agreement started by
    * SDF_GenerateAgreementDataWithECC.
    */
   public static native int SDF_GenerateKeyWithECC(Pointer hSessionHandle,ByteBuffer pucResponseID, int uiResponseIDLength, 
		   ECCrefPublicKey pucResponsePublicKey,ECCrefPublicKey pucResponseTmpPublicKey, Pointer phAgreementHandle, PointerByReference  phKeyHandle);

   /**
    * Produces the agreement data and the session key in one call, returning only a key handle,
    * with no agreement handle.
    */
   @Deprecated
   public static native int SDF_GenerateAgreementDataAndKeyWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, 
		   Pointer pucResponseID, int uiResponseIDLength,Pointer pucSponsorID, int  uiSponsorIDLength, 
		   ECCrefPublicKey  pucSponsorPublicKey, ECCrefPublicKey pucSponsorTmpPublicKey,
		   ECCrefPublicKey  pucResponsePublicKey, ECCrefPublicKey pucResponseTmpPublicKey,
		   PointerByReference  phKeyHandle);

   /**
   * uiISKIndex start from 1
   */
   public static native int SDF_GenerateAgreementDataAndKeyWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, 
		   ByteBuffer pucResponseID, int uiResponseIDLength,ByteBuffer pucSponsorID, int  uiSponsorIDLength, 
		   ECCrefPublicKey  pucSponsorPublicKey, ECCrefPublicKey pucSponsorTmpPublicKey,
		   ECCrefPublicKey  pucResponsePublicKey, ECCrefPublicKey pucResponseTmpPublicKey,
		   PointerByReference  phKeyHandle);

   /**
   * uiKeyIndex start from 1
   */
   public static native int SDF_ExchangeDigitEnvelopeBaseOnECC(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, 
		   ECCrefPublicKey pucPublicKey, ZAYKDEVICEECCCipher  pucEncDataIn,ZAYKDEVICEECCCipher pucEncDataOut);

	/**
	 * The generated key, wrapped under key-encryption key uiKEKIndex, goes to pucKey and its
	 * length to puiKeyLength; phKeyHandle receives the key handle.
	 */
	@Deprecated
	public static native int SDF_GenerateKeyWithKEK(Pointer hSessionHandle,int uiKeyBits,int uiAlgID, 
		   int uiKEKIndex,Pointer pucKey,IntByReference puiKeyLength,PointerByReference phKeyHandle);

	/**
	 * ByteBuffer and IntBuffer replace Pointer and IntByReference; the output roles are unchanged.
	 */
	public static native int SDF_GenerateKeyWithKEK(Pointer hSessionHandle,int uiKeyBits,int uiAlgID, 
		   int uiKEKIndex,ByteBuffer pucKey,IntBuffer puiKeyLength,PointerByReference phKeyHandle);

	/**
	 * puiKeyLength is an input here, a plain int despite its pointer-style name.
	 */
	@Deprecated
	public static native int SDF_ImportKeyWithKEK(Pointer hSessionHandle, int uiAlgID, 
		   int uiKEKIndex, Pointer pucKey, int puiKeyLength, PointerByReference phKeyHandle);

	/**
	 * Imports a key wrapped under uiKEKIndex; the returned handle feeds the same encrypt, decrypt
	 * and MAC calls.
	 */
	public static native int SDF_ImportKeyWithKEK(Pointer hSessionHandle, int uiAlgID, 
		   int uiKEKIndex, ByteBuffer pucKey, int puiKeyLength, PointerByReference phKeyHandle);

	@Deprecated
	public static native int SDF_ImportKey(Pointer hSessionHandle, Pointer pucKey, int uiKeyLength, 
			PointerByReference phKeyHandle);

	/**
	 * Imports raw key bytes, with no index or algorithm argument, and returns a key handle.
	 */
	public static native int SDF_ImportKey(Pointer hSessionHandle, ByteBuffer pucKey, int uiKeyLength, 
			PointerByReference phKeyHandle);

	/**
	 * Takes the session handle and a key handle from any of the GenerateKey or ImportKey calls.
	 */
	public static native int SDF_DestroyKey(Pointer hSessionHandle,Pointer hKeyHandle);

	/**
	* uiKeyIndex start from 1
	*/
	@Deprecated
	public static native int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex,
			Pointer pucDataInput, int uiInputLength, 
			Pointer pucDataOutput, IntByReference puiOutputLength);
	
	/**
	 * Output length comes back through puiOutputLength; the bytes the library writes into
	 * pucDataOutput are visible in Java after the call.
	 */
	public static native int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex,
			byte[] pucDataInput, int uiInputLength, 
			byte[] pucDataOutput, IntByReference puiOutputLength);

	
	/**
	 * Same in/out shape as the public-key operation, using the private key at uiKeyIndex.
	 */
	public static native int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle,int uiKeyIndex,
			byte[] pucDataInput, int uiInputLength, 
			byte[] pucDataOutput, IntByReference puiOutputLength);

	
	/**
	 * Signs with a private key passed from Java. StructTransform.ZAYK_SignStructToByte turns the
	 * resulting ECCSignature into 64 bytes, r followed by s.
	 */
	@Deprecated
	public static native int SDF_ExternalSign_ECC(Pointer hSessionHandle,int uiAlgID, ECCrefPrivateKey pucPrivateKey,
			byte[] pucData,int uiDataLength,ECCSignature pucSignature);
	
	/**
	 * pucSignature is an input here; StructTransform.ZAYK_ByteToSignStruct builds it from a
	 * 64-byte r||s array.
	 */
	public static native int SDF_ExternalVerify_ECC(Pointer hSessionHandle,int uiAlgID, ECCrefPublicKey pucPublicKey,
			byte[] pucDataInput,int uiInputLength,ECCSignature  pucSignature);
	/**
	* uiISKIndex start from 1
	*/
	//内部密钥接口

	public static native int SDF_InternalSign_ECC(Pointer hSessionHandle,int uiISKIndex,
			byte[] pucData,int uiDataLength,ECCSignature pucSignature); 
	/**
	* uiISKIndex start from 1
	*/
	
	public static native int SDF_InternalVerify_ECC(Pointer hSessionHandle,int uiISKIndex,
			byte[] pucData,int uiDataLength,ECCSignature pucSignature); 
	
	/**
	 * The resulting ciphertext structure can be flattened by ZAYK_ECCCipherToByte into x, y, M and
	 * then L bytes of C.
	 */
	public static native int SDF_ExternalEncrypt_ECC(Pointer hSessionHandle, int uiAlgID,ECCrefPublicKey pucPublicKey,
			byte[] pucData,int uiDataLength,ZAYKDEVICEECCCipher pucEncData);
	
	/**
	 * Takes a ciphertext built by ZAYK_ByteToECCCipher; the plaintext length comes back through
	 * puiDataLength.
	 */
	public static native int SDF_ExternalDecrypt_ECC(Pointer hSessionHandle,int uiAlgID, ECCrefPrivateKey pucPrivateKey,
			ZAYKDEVICEECCCipher pucEncData,byte[] pucData,IntByReference puiDataLength);

/**
* uiKeyIndex start from 1
*/
	public static native int SDF_Encrypt_EX(Pointer hSessionHandle, int uiAlgID, int uiKeyIndex, byte[] pucKey,int uiKeyLength,
	    		byte[] pucIV, byte[] pucData, int uiDataLength,byte[] pucEncData, IntByReference puiEncDataLength); 

	/**
	 * Encrypts with a session key handle rather than a key index; puiEncDataLength receives the
	 * ciphertext length.
	 */
	public static native int SDF_Encrypt(Pointer hSessionHandle, Pointer hKeyHandle,int uiAlgID, byte[] pucIV, byte[] pucData, 
	    		int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength); 

	/**
	 * Mirrors SDF_Encrypt with the same key handle, algorithm identifier and IV.
	 */
	public static native int SDF_Decrypt(Pointer hSessionHandle, Pointer hKeyHandle,int uiAlgID, byte[] pucIV, byte[] pucEncData, 
	    		int uiEncDataLength, byte[] pucData, IntByReference puiDataLength); 

	 /**
	 * uiKeyIndex start from 1
	 */
	 public static native int SDF_Decrypt_EX(Pointer hSessionHandle, int uiAlgID, int uiKeyIndex, byte[] pucKey,int uiKeyLength,
			    	byte[] pucIV, byte[] pucEncData, int uiEncDataLength,byte[] pucData, IntByReference puiDataLength); 

	@Deprecated
	public static native int SDF_CalculateMAC(Pointer hSessionHandle, Pointer hKeyHandle,int uiAlgID, Pointer pucIV, 
	    		Pointer pucData, int uiDataLength, Pointer pucMAC, IntByReference puiMACLength); 

	/**
	 * The MAC is written into pucMAC and its length into puiMACLength.
	 */
	public static native int SDF_CalculateMAC(Pointer hSessionHandle, Pointer hKeyHandle,int uiAlgID, ByteBuffer pucIV, 
	    		ByteBuffer pucData, int uiDataLength, ByteBuffer pucMAC, IntBuffer puiMACLength); 

	/**
	 * SDF_HashUpdate and SDF_HashFinal take no algorithm or context argument, only the session
	 * handle. The session therefore carries the hash begun here between calls.
	 */
	public static native int SDF_HashInit(Pointer hSessionHandle, int uiAlgID,ECCrefPublicKey pucPublicKey,byte[] pucID,int uiIDLength);
	
	/**
	 * Can be called repeatedly on the same session with successive chunks.
	 */
	public static native int SDF_HashUpdate(Pointer hSessionHandle,byte[] pucData,int uiDataLength); 
	
	/**
	 * pucHash must hold the digest for the chosen algorithm, e.g. 32 bytes for SGD_SM3 or
	 * SGD_SHA256; puiHashLength receives the actual size.
	 */
	public static native int SDF_HashFinal(Pointer hSessionHandle,byte[] pucHash,IntByReference puiHashLength); 

	//文件接口

	@Deprecated
	public static native int SDF_CreateFile(Pointer hSessionHandle, byte[] pucFileName,
			int uiNameLen, int uiFileSize); 
	/**
	 * The file name is passed with an explicit byte length, uiNameLen, rather than as a Java
	 * string.
	 */
	public static native int SDF_CreateFile(Pointer hSessionHandle, ByteBuffer pucFileName,
			int uiNameLen, int uiFileSize); 
	@Deprecated
	public static native int SDF_ReadFile(Pointer hSessionHandle, Pointer pucFileName, 
			int uiNameLen, int uiOffset, IntByReference puiReadLength, Pointer pucBuffer); 

	/**
	 * uiOffset sets the start position, the length travels through an IntBuffer, and the data
	 * lands in pucBuffer.
	 */
	public static native int SDF_ReadFile(Pointer hSessionHandle, ByteBuffer pucFileName, 
			int uiNameLen, int uiOffset, IntBuffer puiReadLength, ByteBuffer pucBuffer); 

	@Deprecated
	public static native int SDF_WriteFile(Pointer hSessionHandle, Pointer pucFileName,
			int uiNameLen, int uiOffset, int uiWriteLength, Pointer pucBuffer); 
	/**
	 * Writes uiWriteLength bytes from pucBuffer at uiOffset into the named file.
	 */
	public static native int SDF_WriteFile(Pointer hSessionHandle, ByteBuffer pucFileName,
			int uiNameLen, int uiOffset, int uiWriteLength, ByteBuffer pucBuffer); 
	@Deprecated
	public static native int SDF_DeleteFile(Pointer hSessionHandle, Pointer pucFileName, 
			int uiNameLen); 
	/**
	 * Names the file to delete the same way as the other file calls: a buffer plus uiNameLen.
	 */
	public static native int SDF_DeleteFile(Pointer hSessionHandle, ByteBuffer pucFileName, 
			int uiNameLen); 

/**
 * uiISKIndex start from 1
 */
	public static native int SDF_InternalDecrypt_ECC(Pointer hSessionHandle,int uiISKIndex, int uiAlgID,
			ZAYKDEVICEECCCipher pucEncData,byte[] pucData,IntByReference puiDataLength);
	/**
	 * uiISKIndex start from 1
	*/
	public static native int SDF_InternalEncrypt_ECC(Pointer hSessionHandle,int uiISKIndex, int uiAlgID,
			byte[] pucData,int uiDataLength,ZAYKDEVICEECCCipher pucEncData);
	/**
	 * uiKeyIndex start from 1
	*/
	public static native int SDF_InternalPrivateKeyOperation_RSA_Ex(Pointer hSessionHandle,int uiKeyIndex,int uiPadding_type
			,ByteBuffer pucDataInput, int uiInputLength, 
			ByteBuffer pucDataOutput, int puiOutputLength);
	/**
	 * Uses an RSArefPublicKey supplied from Java instead of a device key index.
	 */
	public static native int SDF_ExternalPublicKeyOperation_RSA(Pointer hSessionHandle, RSArefPublicKey  pucPublicKey,
			byte[] pucDataInput, int uiInputLength,byte[] pucDataOutput, IntByReference puiOutputLength);
	/**
	 * Uses an RSArefPrivateKey supplied from Java; the output length comes back through
	 * puiOutputLength.
	 */
	public static native int SDF_ExternalPrivateKeyOperation_RSA(Pointer hSessionHandle, RSArefPrivateKey pucPrivateKey,
			byte[] pucDataInput, int uiInputLenght,byte[]pucDataOutput, IntByReference puiOutputLength);
	/**
	 * The private key comes before the public key here, the reverse of the order in
	 * SDF_GenerateKeyPair_ECC.
	 */
	public  static native  int SDF_ImportKeyPair_ECC( Pointer hSessionHandle,int uiKeyIndex, int uiKeyBits,ECCrefPrivateKey pucPrivateKey, ECCrefPublicKey pucPublicKey);  
	/**
	 * uiKeyIndex start from 1
	 */
	public static native int SDF_Hmac_WithIndex(Pointer hSessionHandle,int uiAlgID,int uiKeyIndex,byte[] pucData,int uiDataLen,
			byte[] pucKey,int uiKeyLen, byte[] pucHmac);
	
}
