/*
 * Runs a native cryptographic device library through JNA as a straight-line smoke test: it opens a
 * device and a session, runs ECC key generation, signing, verification, encryption and decryption,
 * RSA public and private key operations, SMS4 CBC encryption, an HMAC, file creation and a
 * streaming hash, then closes the session and the device. Every call returns an int status where 0
 * means success; a non-zero status is printed and execution still goes on to the next step. The
 * device and session handles read back from the PointerByReference outputs are shared by all later
 * calls, and the keys, signature, ciphertext and lengths from one step feed the next.
 */
package com.rentetia.test;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.rentetia.mmk.ECCSignature;
import com.rentetia.mmk.ECCrefPrivateKey;
import com.rentetia.mmk.ECCrefPublicKey;
import com.rentetia.mmk.RSArefPrivateKey;
import com.rentetia.mmk.RSArefPublicKey;
import com.rentetia.mmk.StructTransform;
import com.rentetia.mmk.ZAYKDEVICEECCCipher;
import com.rentetia.mmk.ZAYKSDFLibrary;
import org.bouncycastle.util.Arrays;

public class SDFTest {

	public static void main(String[] args) {

		// Both out-parameters start as NULL; the native open calls write a handle into them, and
		// getValue reads back whatever the call left there.
		PointerByReference ppHandle = new PointerByReference(Pointer.NULL);
		PointerByReference ppSessionHandle = new PointerByReference(Pointer.NULL);

		Pointer pHandle = null;
		Pointer pSessionHandle = null;

		// One status variable is overwritten by every call, so each check has to follow its own
		// call directly.
		int rv = 0;

		// These JNA structures are out-parameters: key generation fills the ECC and RSA pairs, and
		// the later external operations read them back.
		ECCrefPublicKey pucPublicKey = new ECCrefPublicKey();
		ECCrefPrivateKey pucPrivateKey = new ECCrefPrivateKey();

		ECCSignature pucSignature = new ECCSignature();
		ZAYKDEVICEECCCipher pucEncData = new ZAYKDEVICEECCCipher();

		RSArefPublicKey pucPublicKeyRSA = new RSArefPublicKey();
		RSArefPrivateKey pucPrivateKeyRSA = new RSArefPrivateKey();

		System.out.println("**********打开设备****************");
		System.out.println();

		// 打开设备
		rv = ZAYKSDFLibrary.SDF_OpenDevice(ppHandle);
		if (rv != 0) {
			System.out.println("---------->SDF_OpenDevice rv=" + rv);
		} else {
			System.out.println("===========>SDF_OpenDevice OK");

		}

		// The device handle is read only after SDF_OpenDevice has written it; SDF_OpenSession and
		// SDF_CloseDevice both take this value.
		pHandle = ppHandle.getValue();

		rv = ZAYKSDFLibrary.SDF_OpenSession(pHandle, ppSessionHandle);
		if (rv != 0) {
			System.out.println("---------->SDF_OpenSession rv=" + rv);
		} else {
			System.out.println("===========>SDF_OpenSession OK");

		}

		// The session handle is the first argument of every cryptographic call below, so it must
		// stay open until SDF_CloseSession.
		pSessionHandle = ppSessionHandle.getValue();

		System.out.println("**********SM2 运算****************");
		System.out.println();

		/* generate Ecc keypair */
		rv = ZAYKSDFLibrary.SDF_GenerateKeyPair_ECC(pSessionHandle, ZAYKSDFLibrary.SGD_ECC, 256, pucPublicKey, pucPrivateKey);
		// The generated 256-bit pair exists only in pucPublicKey and pucPrivateKey; the external
		// sign and verify steps use it, and SDF_HashInit later reuses the public key.
		if (rv != 0) {
			System.out.println("---------->SDF_GenerateKeyPair_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_GenerateKeyPair_ECC OK");

		}
		/* 外部E-C-C签名 */

		rv = ZAYKSDFLibrary.SDF_ExternalSign_ECC(pSessionHandle, ZAYKSDFLibrary.SGD_ECC, pucPrivateKey,
				"12341234123412341234123412341234".getBytes(), 32, pucSignature);
		// External signing passes the private key structure itself; the 32-character ASCII string
		// gives 32 bytes, matching the length argument. The result lands in pucSignature, which
		// the internal sign below overwrites.
		if (rv != 0) {
			System.out.println("---------->SDF_ExternalSign_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_ExternalSign_ECC OK");

		}

		/* 外部E-C-C签名验证 */
		rv = ZAYKSDFLibrary.SDF_ExternalVerify_ECC(pSessionHandle, ZAYKSDFLibrary.SGD_ECC, pucPublicKey,
				"12341234123412341234123412341234".getBytes(), 32, pucSignature);
		// Verification uses the same 32 bytes and the public key from the same generation, so
		// status 0 means the pair and the signature agree.
		if (rv != 0) {
			System.out.println("---------->SDF_ExternalVerify_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_ExternalVerify_ECC OK");

		}
		/* 内部E-C-C签名 */
		rv = ZAYKSDFLibrary.SDF_InternalSign_ECC(pSessionHandle, 1,
				"12341234123412341234123412341234".getBytes(), 32, pucSignature);
		// Internal operations name a key stored in the device by index 1 instead of passing key
		// material; the internal sign, verify, encrypt and decrypt steps all use index 1.
		if (rv != 0) {
			System.out.println("---------->SDF_InternalSign_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_InternalSign_ECC OK");

		}

		/* 类型转换: ECCSignature -> byte[] | byte[] -> ECCSignature */
		byte[] data = StructTransform.ZAYK_SignStructToByte(pucSignature);
		// Converting the signature to bytes and back tests the StructTransform round trip, because
		// the internal verify below reads the rebuilt signatureTmp. A null result is only reported
		// and is still passed on.
		if (data == null) {
			System.out.println("---------->ZAYK_SignStructToByte ERR");
		}
		ECCSignature signatureTmp = StructTransform.ZAYK_ByteToSignStruct(data);
		if (signatureTmp == null) {
			System.out.println("---------->ZAYK_ByteToSignStruct ERR");
		}

		/* 内部E-C-C签名验证 */
		rv = ZAYKSDFLibrary.SDF_InternalVerify_ECC(pSessionHandle, 1,
				"12341234123412341234123412341234".getBytes(), 32, signatureTmp);
		if (rv != 0) {
			System.out.println("---------->SDF_InternalVerify_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_InternalVerify_ECC OK");

		}

		/* 内部E-C-C加密 */
		rv = ZAYKSDFLibrary.SDF_InternalEncrypt_ECC(pSessionHandle, 1, ZAYKSDFLibrary.SGD_SM2_2,
				"12341234123412341234123412341234".getBytes(), 32, pucEncData);
		if (rv != 0) {
			System.out.println("---------->SDF_InternalEncrypt_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_InternalEncrypt_ECC OK");

		}

		/* 类型转换: ZAYKDEVICEECCCipher -> byte[] | byte[] -> ZAYKDEVICEECCCipher */
		data = StructTransform.ZAYK_ECCCipherToByte(pucEncData);
		// The same round trip is applied to the ciphertext structure; decryption reads cipherTmp,
		// not pucEncData.
		if (data == null) {
			System.out.println("---------->ZAYK_ECCCipherToByte ERR");
		}

		ZAYKDEVICEECCCipher cipherTmp = StructTransform.ZAYK_ByteToECCCipher(data);
		if (cipherTmp == null) {
			System.out.println("---------->ZAYK_ByteToECCCipher ERR");
		}

		// The plaintext buffer is oversized at 1024 bytes; the device reports the real length
		// through puiDataLength.
		byte[] out = new byte[1024];
		IntByReference puiDataLength = new IntByReference();

		/* 内部E-C-C解密 */
		rv = ZAYKSDFLibrary.SDF_InternalDecrypt_ECC(pSessionHandle, 1, ZAYKSDFLibrary.SGD_SM2_2, cipherTmp, out, puiDataLength);
		if (rv != 0) {
			System.out.println("---------->SDF_InternalDecrypt_ECC rv=" + rv);
		} else {
			System.out.println("===========>SDF_InternalDecrypt_ECC OK");
			int dataLen = puiDataLength.getValue();

			byte[] outTmp = new byte[dataLen];

			// The copy keeps only the reported length, for example 32 bytes for the 32-byte input;
			// a reported length above 1024 would throw IndexOutOfBoundsException.
			System.arraycopy(out, 0, outTmp, 0, dataLen);

			System.out.println("==============>SDF_InternalDecrypt_ECC Data=" + new String(outTmp));

		}

		System.out.println("**********RSA 运算****************");
		System.out.println();

		/* 1024 位RSA 密钥对生成 */
		rv = ZAYKSDFLibrary.SDF_GenerateKeyPair_RSA(pSessionHandle, 1024, pucPublicKeyRSA, pucPrivateKeyRSA);

		if (rv != 0) {
			System.out.println("---------->SDF_GenerateKeyPair_RSA rv=" + rv);
		} else {
			System.out.println("===========>SDF_GenerateKeyPair_RSA OK");

		}

		// The RSA buffers are 128 bytes, the modulus size of a 1024-bit key (1024 / 8 = 128), so
		// each raw operation works on exactly one block.
		byte[] inputData = new byte[128];
		byte[] encData = new byte[128];
		byte[] outData = new byte[128];
		// inputDataLengthTmp receives each encryption's output length and is then passed as the
		// input length of the matching decryption, while outDataLengthTmp receives the decrypted
		// length; the RSA, symmetric and hash steps all reuse both.
		IntByReference inputDataLengthTmp = new IntByReference();
		IntByReference outDataLengthTmp = new IntByReference();
		// 初始化源数据
		Arrays.fill(inputData, (byte) 97);

		/* 外部RSA 公钥加密 */
		rv = ZAYKSDFLibrary.SDF_ExternalPublicKeyOperation_RSA(pSessionHandle, pucPublicKeyRSA, inputData, 128, encData,
				inputDataLengthTmp);

		if (rv != 0) {
			System.out.println("---------->SDF_ExternalPublicKeyOperation_RSA rv=" + rv);
		} else {
			System.out.println("===========>SDF_ExternalPublicKeyOperation_RSA OK");

		}

		/* 外部RSA 私钥解密 */
		rv = ZAYKSDFLibrary.SDF_ExternalPrivateKeyOperation_RSA(pSessionHandle, pucPrivateKeyRSA, encData,
				inputDataLengthTmp.getValue(), outData, outDataLengthTmp);
		if (rv != 0) {
			System.out.println("---------->SDF_ExternalPrivateKeyOperation_RSA rv=" + rv);
		} else {
			System.out.println("===========>SDF_ExternalPrivateKeyOperation_RSA OK" + " outDataLength="
					+ outDataLengthTmp.getValue());
			// new String(outData) decodes the whole 128-byte buffer, not just the outDataLengthTmp
			// bytes.
			System.out.println("outData:" + new String(outData));

		}

		/* 内部RSA 公钥加密 */
		rv = ZAYKSDFLibrary.SDF_InternalPublicKeyOperation_RSA(pSessionHandle, 1, inputData, 128, encData,
				inputDataLengthTmp);

		// The internal RSA pair with key index 1 overwrites encData and inputDataLengthTmp from
		// the external run.
		if (rv != 0) {
			System.out.println("---------->SDF_InternalPublicKeyOperation_RSA rv=" + rv);
		} else {
			System.out.println("===========>SDF_InternalPublicKeyOperation_RSA OK");

		}

		/* 内部RSA 私钥解密 */
		rv = ZAYKSDFLibrary.SDF_InternalPrivateKeyOperation_RSA(pSessionHandle, 1, encData,
				inputDataLengthTmp.getValue(), outData, outDataLengthTmp);
		if (rv != 0) {
			System.out.println("---------->SDF_InternalPrivateKeyOperation_RSA rv=" + rv);
		} else {
			System.out.println("===========>SDF_InternalPrivateKeyOperation_RSA OK" + " outDataLength="
					+ outDataLengthTmp.getValue());
			System.out.println("outData:" + new String(outData));

		}

		System.out.println("**********对称加解密****************");
		System.out.println();

		byte[] iv = new byte[16];

		// The IV is 16 bytes, all set to 1, and the 16-character key string matches the key length
		// argument of 16.
		Arrays.fill(iv, (byte) 1);

		/* 对称加密 */
		rv = ZAYKSDFLibrary.SDF_Encrypt_EX(pSessionHandle, ZAYKSDFLibrary.SGD_SMS4_CBC, 0, "1234567812345678".getBytes(), 16,
				iv, inputData, 64, encData, inputDataLengthTmp);
		// Only the first 64 bytes of inputData are encrypted, four 16-byte blocks, which is a
		// whole number of blocks for CBC.
		if (rv != 0) {
			System.out.println("---------->SDF_Encrypt_EX rv=" + rv);
		} else {
			System.out.println("===========>SDF_Encrypt_EX OK");

		}

		// Refilling the IV makes decryption start from the same all-1 IV as encryption, whatever
		// the encrypt call left in the buffer.
		Arrays.fill(iv, (byte) 1);

		/* 对称解密 */
		rv = ZAYKSDFLibrary.SDF_Decrypt_EX(pSessionHandle, ZAYKSDFLibrary.SGD_SMS4_CBC, 0, "1234567812345678".getBytes(), 16,
				iv, encData, inputDataLengthTmp.getValue(), outData, outDataLengthTmp);
		if (rv != 0) {
			System.out.println("---------->SDF_Decrypt_EX rv=" + rv);
		} else {
			System.out.println("===========>SDF_Decrypt_EX OK" + " outDataLength=" + outDataLengthTmp.getValue());

			// The decrypted length limits the copy to the valid prefix, 64 bytes for the 64 bytes
			// encrypted above.
			int dataLen = outDataLengthTmp.getValue();

			byte[] outTmp = new byte[dataLen];

			System.arraycopy(outData, 0, outTmp, 0, dataLen);

			System.out.println("outTmp:" + new String(outTmp));

		}

		System.out.println("**********其他运算****************");
		System.out.println();

		/** HMAC 1(内部方式) */
		/* 内部用户密钥计算MAC值 */
		rv = ZAYKSDFLibrary.SDF_Hmac_WithIndex(pSessionHandle, ZAYKSDFLibrary.SGD_SM3, 1, "1234567812345678".getBytes(),
				"1234567812345678".length(), "123456781234678".getBytes(),
				"123456781234678".length(), outData);
		// The two length arguments come from String.length(), 16 for the first string and 15 for
		// the second; for these ASCII strings they equal the getBytes() lengths. The MAC is
		// written into outData.
		if (rv != 0) {
			System.out.println("---------->SDF_Hmac_WithIndex rv=" + rv);
		} else {
			System.out.println("===========>SDF_Hmac_WithIndex OK");

		}

		rv = ZAYKSDFLibrary.SDF_CreateFile(pSessionHandle, "test1".getBytes(), 5, 10);
		// The value 5 is the byte length of "test1".
		if (rv != 0) {
			System.out.println("---------->SDF_CreateFile rv=" + rv);
		} else {
			System.out.println("===========>SDF_CreateFile OK");
		}

		// SDF_HashInit, SDF_HashUpdate and SDF_HashFinal are called in that order on one session;
		// Init takes the generated public key and a 16-byte value, so it depends on the earlier
		// ECC key generation.
		rv = ZAYKSDFLibrary.SDF_HashInit(pSessionHandle, ZAYKSDFLibrary.SGD_SM3, pucPublicKey,
				"1234567812345678".getBytes(), 16);
		if (rv != 0) {
			System.out.println("---------->SDF_HashInit rv=" + rv);
		} else {
			System.out.println("===========>SDF_HashInit OK");
		}

		rv = ZAYKSDFLibrary.SDF_HashUpdate(pSessionHandle,
				"1234567811111111".getBytes(), 16);
		if (rv != 0) {
			System.out.println("---------->SDF_HashUpdate rv=" + rv);
		} else {
			System.out.println("===========>SDF_HashUpdate OK");
		}

		// Final writes the digest into outData and its length into outDataLengthTmp.
		rv = ZAYKSDFLibrary.SDF_HashFinal(pSessionHandle, outData, outDataLengthTmp);
		if (rv != 0) {
			System.out.println("---------->SDF_HashFinal rv=" + rv);
		} else {
			System.out.println("===========>SDF_HashFinal OK" + " outDataLength=" + outDataLengthTmp.getValue());
		}

		System.out.println("**********关闭设备****************");
		System.out.println();
		// The session is closed before the device, the reverse of the opening order, because the
		// session was opened from pHandle.
		rv = ZAYKSDFLibrary.SDF_CloseSession(pSessionHandle);
		if (rv != 0) {
			System.out.println("---------->SDF_CloseSession rv=" + rv);
		} else {
			System.out.println("===========>SDF_CloseSession OK");

		}

		rv = ZAYKSDFLibrary.SDF_CloseDevice(pHandle);
		if (rv != 0) {
			System.out.println("---------->SDF_CloseDevice rv=" + rv);
		} else {
			System.out.println("===========>SDF_CloseDevice OK");

		}

	}

}
