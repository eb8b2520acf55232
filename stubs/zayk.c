/*
 * Stand-in for libzayk.so, the ZAYK cryptographic card's SDF (GM/T 0018) driver, which cannot be had
 * here. It is no card: the card's keys live in this process's memory, made at random the first time an
 * index is used, and OpenSSL 3's libcrypto does the real SM2, SM3, SM4, SHA, HMAC and RSA work.
 * It exports every function that com.rentetia.mmk.ZAYKSDFLibrary declares; those that nothing in the
 * project calls answer SDR_NOTSUPPORT.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/hmac.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>
#include "sm2.h"

#define SDR_OK              0x0
#define SDR_BASE            0x01000000
#define SDR_UNKNOWERR       (SDR_BASE + 0x00000001)
#define SDR_NOTSUPPORT      (SDR_BASE + 0x00000002)
#define SDR_PARDENY         (SDR_BASE + 0x00000007)
#define SDR_KEYNOTEXIST     (SDR_BASE + 0x00000008)
#define SDR_ALGNOTSUPPORT   (SDR_BASE + 0x00000009)
#define SDR_PKOPERR         (SDR_BASE + 0x0000000B)
#define SDR_SKOPERR         (SDR_BASE + 0x0000000C)
#define SDR_SIGNERR         (SDR_BASE + 0x0000000D)
#define SDR_VERIFYERR       (SDR_BASE + 0x0000000E)
#define SDR_SYMOPERR        (SDR_BASE + 0x0000000F)
#define SDR_STEPERR         (SDR_BASE + 0x00000010)
#define SDR_KEYERR          (SDR_BASE + 0x00000015)
#define SDR_SESSION_ERR     (SDR_BASE + 0x00000017)
#define SDR_DATA_LENGTH_ERR (SDR_BASE + 0x00000018)

#define SGD_SM3      0x00000001
#define SGD_SHA1     0x00000002
#define SGD_SHA256   0x00000004
#define SGD_SMS4_ECB 0x00000401
#define SGD_SMS4_CBC 0x00000402

#define KEY_MAX 64          /* the card's key indexes: 1..KEY_MAX */
#define CARD_RSA_BITS 1024

typedef struct {
	EVP_MD_CTX *md;
	int hashing;
} SESSION;

typedef struct {
	int made;
	ECCrefPublicKey eccPub;
	ECCrefPrivateKey eccPri;
	RSArefPrivateKey rsa;
	unsigned char sym[16];
} CARD_KEY;

typedef struct CARD_FILE {
	struct CARD_FILE *next;
	unsigned int size;
	char name[];
} CARD_FILE;

static int device;
static CARD_KEY keys[KEY_MAX + 1];
static CARD_FILE *files;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the functions that nothing in the project calls */
#define NOTSUPPORT(name) int name() { return SDR_NOTSUPPORT; }
NOTSUPPORT(SDF_GetDeviceInfo)
NOTSUPPORT(SDF_GetPrivateKeyAccessRight)
NOTSUPPORT(SDF_ReleasePrivateKeyAccessRight)
NOTSUPPORT(SDF_GenerateKeyWithIPK_RSA)
NOTSUPPORT(SDF_ImportKeyWithISK_RSA)
NOTSUPPORT(SDF_ExportEncPublicKey_ECC)
NOTSUPPORT(SDF_GenerateKeyWithIPK_ECC)
NOTSUPPORT(SDF_GenerateKeyWithEPK_ECC)
NOTSUPPORT(SDF_ImportKeyWithISK_ECC)
NOTSUPPORT(SDF_GenerateAgreementDataWithECC)
NOTSUPPORT(SDF_GenerateKeyWithECC)
NOTSUPPORT(SDF_GenerateAgreementDataAndKeyWithECC)
NOTSUPPORT(SDF_ExchangeDigitEnvelopeBaseOnECC)
NOTSUPPORT(SDF_GenerateKeyWithKEK)
NOTSUPPORT(SDF_ImportKeyWithKEK)
NOTSUPPORT(SDF_ImportKey)
NOTSUPPORT(SDF_DestroyKey)
NOTSUPPORT(SDF_Encrypt)
NOTSUPPORT(SDF_Decrypt)
NOTSUPPORT(SDF_CalculateMAC)
NOTSUPPORT(SDF_ReadFile)
NOTSUPPORT(SDF_WriteFile)
NOTSUPPORT(SDF_DeleteFile)
NOTSUPPORT(SDF_InternalPrivateKeyOperation_RSA_Ex)

/* ---------- device and sessions ---------- */

int SDF_OpenDevice(void **phDeviceHandle)
{
	*phDeviceHandle = &device;
	return SDR_OK;
}

int SDF_CloseDevice(void *hDeviceHandle)
{
	return hDeviceHandle == &device ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_OpenSession(void *hDeviceHandle, void **phSessionHandle)
{
	SESSION *s = hDeviceHandle == &device ? calloc(1, sizeof(SESSION)) : NULL;

	if (s == NULL || (s->md = EVP_MD_CTX_new()) == NULL) {
		free(s);
		return SDR_SESSION_ERR;
	}
	*phSessionHandle = s;
	return SDR_OK;
}

int SDF_CloseSession(void *hSessionHandle)
{
	SESSION *s = hSessionHandle;

	if (s == NULL)
		return SDR_SESSION_ERR;
	EVP_MD_CTX_free(s->md);
	free(s);
	return SDR_OK;
}

int SDF_GenerateRandom(void *hSessionHandle, unsigned int uiLength, unsigned char *pucRandom)
{
	return RAND_bytes(pucRandom, uiLength) == 1 ? SDR_OK : SDR_UNKNOWERR;
}

/* ---------- key generation ---------- */

static int ecc_generate(ECCrefPublicKey *pub, ECCrefPrivateKey *pri)
{
	EVP_PKEY *k = EVP_PKEY_Q_keygen(NULL, NULL, "SM2");
	BIGNUM *d = NULL;
	unsigned char point[65];
	size_t len = 0;
	int ok = k != NULL && EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_PRIV_KEY, &d)
		&& EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, point, sizeof(point), &len)
		&& len == sizeof(point);

	if (ok) {
		memset(pub, 0, sizeof(*pub));
		memset(pri, 0, sizeof(*pri));
		pub->bits = pri->bits = 256;
		memcpy(pub->x + 32, point + 1, 32);
		memcpy(pub->y + 32, point + 33, 32);
		BN_bn2binpad(d, pri->D + 32, 32);
	}
	BN_clear_free(d);
	EVP_PKEY_free(k);
	return ok ? SDR_OK : SDR_KEYERR;
}

static int rsa_generate(unsigned int bits, RSArefPublicKey *pub, RSArefPrivateKey *pri)
{
	static const char *names[] = {
		OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
		OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2,
		OSSL_PKEY_PARAM_RSA_EXPONENT1, OSSL_PKEY_PARAM_RSA_EXPONENT2, OSSL_PKEY_PARAM_RSA_COEFFICIENT1 };
	unsigned char *fields[] = { pri->m, pri->e, pri->d, pri->prime[0], pri->prime[1], pri->pexp[0], pri->pexp[1], pri->coef };
	int sizes[] = { 256, 256, 256, 128, 128, 128, 128, 128 };
	EVP_PKEY *k = NULL;
	int ok = bits >= 512 && bits <= 2048 && (k = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)bits)) != NULL;

	memset(pri, 0, sizeof(*pri));
	for (int i = 0; ok && i < 8; i++) {
		BIGNUM *bn = NULL;
		ok = EVP_PKEY_get_bn_param(k, names[i], &bn) && BN_bn2binpad(bn, fields[i], sizes[i]) == sizes[i];
		BN_clear_free(bn);
	}
	EVP_PKEY_free(k);
	pri->bits = bits;
	if (pub != NULL) {
		pub->bits = bits;
		memcpy(pub->m, pri->m, sizeof(pub->m));
		memcpy(pub->e, pri->e, sizeof(pub->e));
	}
	return ok ? SDR_OK : SDR_KEYERR;
}

/* the card's keys at an index from 1, made the first time the index is used */
static CARD_KEY *key_at(unsigned int index)
{
	CARD_KEY *k = index >= 1 && index <= KEY_MAX ? &keys[index] : NULL;

	pthread_mutex_lock(&lock);
	if (k != NULL && !k->made)
		k->made = ecc_generate(&k->eccPub, &k->eccPri) == SDR_OK
			&& rsa_generate(CARD_RSA_BITS, NULL, &k->rsa) == SDR_OK
			&& RAND_bytes(k->sym, sizeof(k->sym)) == 1;
	pthread_mutex_unlock(&lock);
	return k != NULL && k->made ? k : NULL;
}

int SDF_GenerateKeyPair_ECC(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyBits,
		ECCrefPublicKey *pucPublicKey, ECCrefPrivateKey *pucPrivateKey)
{
	return ecc_generate(pucPublicKey, pucPrivateKey);
}

int SDF_GenerateKeyPair_RSA(void *hSessionHandle, unsigned int uiKeyBits,
		RSArefPublicKey *pucPublicKey, RSArefPrivateKey *pucPrivateKey)
{
	return rsa_generate(uiKeyBits, pucPublicKey, pucPrivateKey);
}

int SDF_ImportKeyPair_ECC(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiKeyBits,
		ECCrefPrivateKey *pucPrivateKey, ECCrefPublicKey *pucPublicKey)
{
	CARD_KEY *k = key_at(uiKeyIndex);

	if (k == NULL)
		return SDR_KEYNOTEXIST;
	pthread_mutex_lock(&lock);
	k->eccPub = *pucPublicKey;
	k->eccPri = *pucPrivateKey;
	pthread_mutex_unlock(&lock);
	return SDR_OK;
}

int SDF_ExportSignPublicKey_ECC(void *hSessionHandle, unsigned int uiKeyIndex, ECCrefPublicKey *pucPublicKey)
{
	CARD_KEY *k = key_at(uiKeyIndex);

	if (k == NULL)
		return SDR_KEYNOTEXIST;
	*pucPublicKey = k->eccPub;
	return SDR_OK;
}

int SDF_ExportSignPublicKey_RSA(void *hSessionHandle, unsigned int uiKeyIndex, RSArefPublicKey *pucPublicKey)
{
	CARD_KEY *k = key_at(uiKeyIndex);

	if (k == NULL)
		return SDR_KEYNOTEXIST;
	pucPublicKey->bits = k->rsa.bits;
	memcpy(pucPublicKey->m, k->rsa.m, sizeof(pucPublicKey->m));
	memcpy(pucPublicKey->e, k->rsa.e, sizeof(pucPublicKey->e));
	return SDR_OK;
}

/* ---------- SM2: every ECC algorithm ID means SM2 here; each helper frees the key it is given ---------- */

static EVP_PKEY *card_ecc(unsigned int index, int withPrivate)
{
	CARD_KEY *k = key_at(index);

	return k == NULL ? NULL : sm2_key(k->eccPub.x + 32, k->eccPub.y + 32, withPrivate ? k->eccPri.D + 32 : NULL);
}

static int sm2_sign(EVP_PKEY *key, const unsigned char *e, unsigned int len, ECCSignature *sig)
{
	EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
	unsigned char der[128];
	size_t derLen = sizeof(der);
	int rv = key == NULL ? SDR_KEYNOTEXIST : SDR_SIGNERR;

	if (ctx != NULL && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, der, &derLen, e, len) > 0
		&& sm2_sig_from_der(der, derLen, sig) == 0)
		rv = SDR_OK;
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(key);
	return rv;
}

static int sm2_verify(EVP_PKEY *key, const unsigned char *e, unsigned int len, const ECCSignature *sig)
{
	EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
	unsigned char *der = NULL;
	int derLen = sm2_sig_to_der(sig, &der);
	int rv = key == NULL ? SDR_KEYNOTEXIST : SDR_VERIFYERR;

	if (ctx != NULL && derLen > 0 && EVP_PKEY_verify_init(ctx) > 0 && EVP_PKEY_verify(ctx, der, derLen, e, len) == 1)
		rv = SDR_OK;
	OPENSSL_free(der);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(key);
	return rv;
}

static int sm2_encrypt(EVP_PKEY *key, const unsigned char *data, unsigned int len, ECCCipher *cipher)
{
	EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
	unsigned char der[512];
	size_t derLen = sizeof(der);
	int rv = key == NULL ? SDR_KEYNOTEXIST : len > sizeof(cipher->C) ? SDR_DATA_LENGTH_ERR : SDR_PKOPERR;

	if (rv == SDR_PKOPERR && ctx != NULL && EVP_PKEY_encrypt_init(ctx) > 0
		&& EVP_PKEY_encrypt(ctx, der, &derLen, data, len) > 0 && sm2_cipher_from_der(der, derLen, cipher) == 0)
		rv = SDR_OK;
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(key);
	return rv;
}

static int sm2_decrypt(EVP_PKEY *key, const ECCCipher *cipher, unsigned char *data, unsigned int *len)
{
	EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
	unsigned char *der = NULL, out[sizeof(cipher->C)];
	int derLen = sm2_cipher_to_der(cipher, &der);
	size_t outLen = sizeof(out);
	int rv = key == NULL ? SDR_KEYNOTEXIST : derLen <= 0 ? SDR_DATA_LENGTH_ERR : SDR_SKOPERR;

	if (rv == SDR_SKOPERR && ctx != NULL && EVP_PKEY_decrypt_init(ctx) > 0
		&& EVP_PKEY_decrypt(ctx, out, &outLen, der, derLen) > 0) {
		memcpy(data, out, outLen);
		*len = outLen;
		rv = SDR_OK;
	}
	OPENSSL_cleanse(out, sizeof(out));
	OPENSSL_free(der);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(key);
	return rv;
}

int SDF_ExternalSign_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPrivateKey *pucPrivateKey,
		unsigned char *pucData, unsigned int uiDataLength, ECCSignature *pucSignature)
{
	return sm2_sign(sm2_key(NULL, NULL, pucPrivateKey->D + 32), pucData, uiDataLength, pucSignature);
}

int SDF_InternalSign_ECC(void *hSessionHandle, unsigned int uiISKIndex,
		unsigned char *pucData, unsigned int uiDataLength, ECCSignature *pucSignature)
{
	return sm2_sign(card_ecc(uiISKIndex, 1), pucData, uiDataLength, pucSignature);
}

int SDF_ExternalVerify_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey,
		unsigned char *pucDataInput, unsigned int uiInputLength, ECCSignature *pucSignature)
{
	return sm2_verify(sm2_key(pucPublicKey->x + 32, pucPublicKey->y + 32, NULL), pucDataInput, uiInputLength, pucSignature);
}

int SDF_InternalVerify_ECC(void *hSessionHandle, unsigned int uiISKIndex,
		unsigned char *pucData, unsigned int uiDataLength, ECCSignature *pucSignature)
{
	return sm2_verify(card_ecc(uiISKIndex, 0), pucData, uiDataLength, pucSignature);
}

int SDF_ExternalEncrypt_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey,
		unsigned char *pucData, unsigned int uiDataLength, ECCCipher *pucEncData)
{
	return sm2_encrypt(sm2_key(pucPublicKey->x + 32, pucPublicKey->y + 32, NULL), pucData, uiDataLength, pucEncData);
}

int SDF_InternalEncrypt_ECC(void *hSessionHandle, unsigned int uiISKIndex, unsigned int uiAlgID,
		unsigned char *pucData, unsigned int uiDataLength, ECCCipher *pucEncData)
{
	return sm2_encrypt(card_ecc(uiISKIndex, 0), pucData, uiDataLength, pucEncData);
}

int SDF_ExternalDecrypt_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPrivateKey *pucPrivateKey,
		ECCCipher *pucEncData, unsigned char *pucData, unsigned int *puiDataLength)
{
	return sm2_decrypt(sm2_key(NULL, NULL, pucPrivateKey->D + 32), pucEncData, pucData, puiDataLength);
}

int SDF_InternalDecrypt_ECC(void *hSessionHandle, unsigned int uiISKIndex, unsigned int uiAlgID,
		ECCCipher *pucEncData, unsigned char *pucData, unsigned int *puiDataLength)
{
	return sm2_decrypt(card_ecc(uiISKIndex, 1), pucEncData, pucData, puiDataLength);
}

/* ---------- hashing, kept in the session ---------- */

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
static int sm2_z(const ECCrefPublicKey *pub, const unsigned char *id, unsigned int idLen, unsigned char *z)
{
	EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *bn[5] = { BN_new(), BN_new(), BN_new(), BN_new(), BN_new() };    /* p, a, b, xG, yG */
	unsigned char curve[4 * 32], entl[2] = { (unsigned char)(idLen * 8 >> 8), (unsigned char)(idLen * 8) };
	int ok = group != NULL && bn[4] != NULL && EC_GROUP_get_curve(group, bn[0], bn[1], bn[2], NULL)
		&& EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), bn[3], bn[4], NULL);

	for (int i = 1; ok && i < 5; i++)
		ok = BN_bn2binpad(bn[i], curve + 32 * (i - 1), 32) == 32;
	if (ok) {
		EVP_MD_CTX *md = EVP_MD_CTX_new();
		ok = md != NULL && EVP_DigestInit_ex(md, EVP_sm3(), NULL) && EVP_DigestUpdate(md, entl, 2)
			&& EVP_DigestUpdate(md, id, idLen) && EVP_DigestUpdate(md, curve, sizeof(curve))
			&& EVP_DigestUpdate(md, pub->x + 32, 32) && EVP_DigestUpdate(md, pub->y + 32, 32)
			&& EVP_DigestFinal_ex(md, z, NULL);
		EVP_MD_CTX_free(md);
	}
	for (int i = 0; i < 5; i++)
		BN_free(bn[i]);
	EC_GROUP_free(group);
	return ok;
}

static const EVP_MD *hash_md(unsigned int uiAlgID)
{
	return uiAlgID == SGD_SM3 ? EVP_sm3() : uiAlgID == SGD_SHA1 ? EVP_sha1() : uiAlgID == SGD_SHA256 ? EVP_sha256() : NULL;
}

int SDF_HashInit(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey,
		unsigned char *pucID, unsigned int uiIDLength)
{
	SESSION *s = hSessionHandle;
	const EVP_MD *md = hash_md(uiAlgID);
	unsigned char z[32];

	if (s == NULL)
		return SDR_SESSION_ERR;
	if (md == NULL)
		return SDR_ALGNOTSUPPORT;
	s->hashing = EVP_DigestInit_ex(s->md, md, NULL);
	if (s->hashing && uiAlgID == SGD_SM3 && pucPublicKey != NULL && pucID != NULL)
		s->hashing = sm2_z(pucPublicKey, pucID, uiIDLength, z) && EVP_DigestUpdate(s->md, z, sizeof(z));
	return s->hashing ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_HashUpdate(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength)
{
	SESSION *s = hSessionHandle;

	if (s == NULL || !s->hashing)
		return SDR_STEPERR;
	return EVP_DigestUpdate(s->md, pucData, uiDataLength) ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_HashFinal(void *hSessionHandle, unsigned char *pucHash, unsigned int *puiHashLength)
{
	SESSION *s = hSessionHandle;

	if (s == NULL || !s->hashing)
		return SDR_STEPERR;
	s->hashing = 0;
	return EVP_DigestFinal_ex(s->md, pucHash, puiHashLength) ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_Hmac_WithIndex(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyIndex,
		unsigned char *pucData, unsigned int uiDataLen, unsigned char *pucKey, unsigned int uiKeyLen,
		unsigned char *pucHmac)
{
	const EVP_MD *md = hash_md(uiAlgID);
	CARD_KEY *k = uiKeyIndex ? key_at(uiKeyIndex) : NULL;

	if (md == NULL)
		return SDR_ALGNOTSUPPORT;
	if (uiKeyIndex && k == NULL)
		return SDR_KEYNOTEXIST;
	if (k != NULL) {
		pucKey = k->sym;
		uiKeyLen = sizeof(k->sym);
	}
	return HMAC(md, pucKey, uiKeyLen, pucData, uiDataLen, pucHmac, NULL) ? SDR_OK : SDR_SYMOPERR;
}

/* ---------- SM4, no padding ---------- */

static int sm4_op(int enc, unsigned int uiAlgID, unsigned int uiKeyIndex, unsigned char *pucKey,
		unsigned char *pucIV, unsigned char *in, unsigned int len, unsigned char *out, unsigned int *outLen)
{
	const EVP_CIPHER *c = uiAlgID == SGD_SMS4_ECB ? EVP_sm4_ecb() : uiAlgID == SGD_SMS4_CBC ? EVP_sm4_cbc() : NULL;
	CARD_KEY *k = uiKeyIndex ? key_at(uiKeyIndex) : NULL;
	EVP_CIPHER_CTX *ctx;
	int n1 = 0, n2 = 0, ok;

	if (c == NULL)
		return SDR_ALGNOTSUPPORT;
	if (uiKeyIndex && k == NULL)
		return SDR_KEYNOTEXIST;
	if (len % 16 != 0)
		return SDR_DATA_LENGTH_ERR;
	ctx = EVP_CIPHER_CTX_new();
	ok = ctx != NULL && EVP_CipherInit_ex(ctx, c, NULL, k ? k->sym : pucKey, pucIV, enc)
		&& EVP_CIPHER_CTX_set_padding(ctx, 0) && EVP_CipherUpdate(ctx, out, &n1, in, len)
		&& EVP_CipherFinal_ex(ctx, out + n1, &n2);
	EVP_CIPHER_CTX_free(ctx);
	*outLen = n1 + n2;
	return ok ? SDR_OK : SDR_SYMOPERR;
}

int SDF_Encrypt_EX(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyIndex, unsigned char *pucKey,
		unsigned int uiKeyLength, unsigned char *pucIV, unsigned char *pucData, unsigned int uiDataLength,
		unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
	return sm4_op(1, uiAlgID, uiKeyIndex, pucKey, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength);
}

int SDF_Decrypt_EX(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyIndex, unsigned char *pucKey,
		unsigned int uiKeyLength, unsigned char *pucIV, unsigned char *pucEncData, unsigned int uiEncDataLength,
		unsigned char *pucData, unsigned int *puiDataLength)
{
	return sm4_op(0, uiAlgID, uiKeyIndex, pucKey, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength);
}

/* ---------- RSA: raw input^exponent mod n ---------- */

static int rsa_op(unsigned int bits, const unsigned char *m, const unsigned char *exponent,
		const unsigned char *in, unsigned int len, unsigned char *out, unsigned int *outLen, int err)
{
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *n = BN_bin2bn(m, 256, NULL), *ex = BN_bin2bn(exponent, 256, NULL), *x = BN_bin2bn(in, len, NULL);
	int ok = ctx != NULL && n != NULL && ex != NULL && x != NULL && bits > 0 && bits <= 2048
		&& BN_cmp(x, n) < 0 && BN_mod_exp(x, x, ex, n, ctx) && BN_bn2binpad(x, out, bits / 8) == (int)bits / 8;

	if (ok)
		*outLen = bits / 8;
	BN_clear_free(x);
	BN_clear_free(ex);
	BN_free(n);
	BN_CTX_free(ctx);
	return ok ? SDR_OK : err;
}

int SDF_ExternalPublicKeyOperation_RSA(void *hSessionHandle, RSArefPublicKey *pucPublicKey,
		unsigned char *pucDataInput, unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return rsa_op(pucPublicKey->bits, pucPublicKey->m, pucPublicKey->e, pucDataInput, uiInputLength,
			pucDataOutput, puiOutputLength, SDR_PKOPERR);
}

int SDF_ExternalPrivateKeyOperation_RSA(void *hSessionHandle, RSArefPrivateKey *pucPrivateKey,
		unsigned char *pucDataInput, unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	return rsa_op(pucPrivateKey->bits, pucPrivateKey->m, pucPrivateKey->d, pucDataInput, uiInputLength,
			pucDataOutput, puiOutputLength, SDR_SKOPERR);
}

int SDF_InternalPublicKeyOperation_RSA(void *hSessionHandle, unsigned int uiKeyIndex,
		unsigned char *pucDataInput, unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	CARD_KEY *k = key_at(uiKeyIndex);

	return k == NULL ? SDR_KEYNOTEXIST : rsa_op(k->rsa.bits, k->rsa.m, k->rsa.e, pucDataInput, uiInputLength,
			pucDataOutput, puiOutputLength, SDR_PKOPERR);
}

int SDF_InternalPrivateKeyOperation_RSA(void *hSessionHandle, unsigned int uiKeyIndex,
		unsigned char *pucDataInput, unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
	CARD_KEY *k = key_at(uiKeyIndex);

	return k == NULL ? SDR_KEYNOTEXIST : rsa_op(k->rsa.bits, k->rsa.m, k->rsa.d, pucDataInput, uiInputLength,
			pucDataOutput, puiOutputLength, SDR_SKOPERR);
}

/* ---------- files: the card's file list, in memory ---------- */

int SDF_CreateFile(void *hSessionHandle, unsigned char *pucFileName, unsigned int uiNameLen, unsigned int uiFileSize)
{
	CARD_FILE *f;
	int rv = SDR_OK;

	pthread_mutex_lock(&lock);
	for (f = files; f != NULL; f = f->next)
		if (strlen(f->name) == uiNameLen && memcmp(f->name, pucFileName, uiNameLen) == 0)
			rv = SDR_PARDENY;
	if (rv == SDR_OK && (f = calloc(1, sizeof(CARD_FILE) + uiNameLen + 1)) != NULL) {
		memcpy(f->name, pucFileName, uiNameLen);
		f->size = uiFileSize;
		f->next = files;
		files = f;
	} else if (rv == SDR_OK) {
		rv = SDR_UNKNOWERR;
	}
	pthread_mutex_unlock(&lock);
	return rv;
}
