/*
 * Stand-in for libcocrypto.so, the native PKCS#7/P10 helper library that com.rentetia.pkcs.Pkcs7Library
 * binds and that cannot be had here. OpenSSL 3's libcrypto does the encoding (X509_REQ, X509, PKCS7,
 * ECDSA_SIG, ASN.1). Every length handed in is in/out: in, the buffer's size; out, the bytes written.
 * The functions that nothing in the project calls answer COR_ARGUMENTS_BAD.
 */
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/objects.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>
#include "sm2.h"

#define COR_OK              0x0
#define COR_BUF_TOO_SMALL   0x4
#define COR_ARGUMENTS_BAD   0x5
#define COR_DERENCODE_ERR   0xb
#define COR_DERDECODE_ERR   0xd

#define SGD_MAX_NAME_SIZE 256

#define OID_SM2_SIGN    "1.2.156.10197.1.301.1"
#define OID_SM2_ENCRYPT "1.2.156.10197.1.301.3"

typedef struct {
	unsigned char dn_c[SGD_MAX_NAME_SIZE];
	unsigned char dn_c_len[1];
	unsigned char dn_s[SGD_MAX_NAME_SIZE];
	unsigned char dn_s_len[1];
	unsigned char dn_l[SGD_MAX_NAME_SIZE];
	unsigned char dn_l_len[1];
	unsigned char dn_o[SGD_MAX_NAME_SIZE * 5];
	int dn_o_len[5];
	unsigned char dn_ou[SGD_MAX_NAME_SIZE * 5];
	int dn_ou_len[5];
	unsigned char dn_cn[SGD_MAX_NAME_SIZE * 2];
	int dn_cn_len[2];
	unsigned char dn_email[SGD_MAX_NAME_SIZE * 2];
	int dn_email_len[2];
} SGD_NAME_INFO;

/* the functions that nothing in the project calls */
#define ARGUMENTS_BAD(name) int name() { return COR_ARGUMENTS_BAD; }
ARGUMENTS_BAD(SM2Verify)
ARGUMENTS_BAD(GenSM2KeyPair)
ARGUMENTS_BAD(SM2Encrypt)
ARGUMENTS_BAD(SM2Decrypt)
ARGUMENTS_BAD(SM2Sign)
ARGUMENTS_BAD(SM3_do)
ARGUMENTS_BAD(SM3_do_ID)

/* copies len bytes into a caller's buffer of *outLen bytes */
static int put(const void *src, int len, unsigned char *out, int *outLen)
{
	if (len > *outLen)
		return COR_BUF_TOO_SMALL;
	memcpy(out, src, len);
	*outLen = len;
	return COR_OK;
}

/* hands on DER that an i2d_ function made (len < 0: it failed), and frees it */
static int put_der(int len, unsigned char *der, unsigned char *out, int *outLen)
{
	int rv = len > 0 ? put(der, len, out, outLen) : COR_DERENCODE_ERR;

	OPENSSL_free(der);
	return rv;
}

static int put_string(const ASN1_STRING *s, unsigned char *out, int *outLen)
{
	return s == NULL ? COR_DERDECODE_ERR : put(ASN1_STRING_get0_data(s), ASN1_STRING_length(s), out, outLen);
}

/* ---------- SM2 signature and cipher DER ---------- */

int SM2SignStructToDer(const ECCSignature *ptr, unsigned char *pDerValue, int *iDerLen)
{
	unsigned char *der = NULL;

	return put_der(sm2_sig_to_der(ptr, &der), der, pDerValue, iDerLen);
}

int SM2SignDerToStruct(const unsigned char *pDerValue, int iDerLen, ECCSignature *pECCSignature)
{
	return sm2_sig_from_der(pDerValue, iDerLen, pECCSignature) == 0 ? COR_OK : COR_DERDECODE_ERR;
}

int SM2CipherStructToDer_EX(const ECCCipher *ptr, unsigned char *pDerValue, int *iDerLen)
{
	unsigned char *der = NULL;

	return put_der(sm2_cipher_to_der(ptr, &der), der, pDerValue, iDerLen);
}

int SM2CipherDerToStruct_EX(const unsigned char *pDerValue, int iDerLen, ECCCipher *Cipher)
{
	return sm2_cipher_from_der(pDerValue, iDerLen, Cipher) == 0 ? COR_OK : COR_DERDECODE_ERR;
}

/* ---------- PKCS#10 ---------- */

static int add_entries(X509_NAME *name, int nid, const unsigned char *values, const int *lens, int count)
{
	for (int i = 0; i < count; i++)
		if (lens[i] > SGD_MAX_NAME_SIZE || (lens[i] > 0 && !X509_NAME_add_entry_by_NID(name, nid, MBSTRING_UTF8,
				values + SGD_MAX_NAME_SIZE * i, lens[i], -1, 0)))
			return 0;
	return 1;
}

static X509_NAME *dn_name(const SGD_NAME_INFO *dn)
{
	X509_NAME *name = X509_NAME_new();
	int c = dn->dn_c_len[0], s = dn->dn_s_len[0], l = dn->dn_l_len[0];

	if (name != NULL && add_entries(name, NID_countryName, dn->dn_c, &c, 1)
		&& add_entries(name, NID_stateOrProvinceName, dn->dn_s, &s, 1)
		&& add_entries(name, NID_localityName, dn->dn_l, &l, 1)
		&& add_entries(name, NID_organizationName, dn->dn_o, dn->dn_o_len, 5)
		&& add_entries(name, NID_organizationalUnitName, dn->dn_ou, dn->dn_ou_len, 5)
		&& add_entries(name, NID_commonName, dn->dn_cn, dn->dn_cn_len, 2)
		&& add_entries(name, NID_pkcs9_emailAddress, dn->dn_email, dn->dn_email_len, 2))
		return name;
	X509_NAME_free(name);
	return NULL;
}

/* starts a request for the name and key (which it frees): its CertificationRequestInfo DER to out */
static int req_start(void **handle, const SGD_NAME_INFO *dn, EVP_PKEY *key, unsigned char *out, int *outLen)
{
	X509_REQ *req = X509_REQ_new();
	X509_NAME *name = dn_name(dn);
	unsigned char *der = NULL;
	int len = -1, rv;

	if (key == NULL) {
		X509_REQ_free(req);
		X509_NAME_free(name);
		return COR_ARGUMENTS_BAD;
	}
	if (req != NULL && name != NULL && X509_REQ_set_version(req, 0) && X509_REQ_set_subject_name(req, name)
		&& X509_REQ_set_pubkey(req, key))
		len = i2d_re_X509_REQ_tbs(req, &der);
	rv = put_der(len, der, out, outLen);
	if (rv == COR_OK)
		*handle = req;
	else
		X509_REQ_free(req);
	X509_NAME_free(name);
	EVP_PKEY_free(key);
	return rv;
}

/* finishes the request with the signature value under the algorithm nid: the whole request DER to out */
static int req_finish(X509_REQ *req, int nid, int paramType, const unsigned char *sig, int sigLen,
		unsigned char *out, int *outLen)
{
	X509_ALGOR *alg = X509_ALGOR_new();
	ASN1_BIT_STRING *bits = ASN1_BIT_STRING_new();
	unsigned char *der = NULL;
	int len = -1;

	if (req != NULL && alg != NULL && bits != NULL && sigLen > 0
		&& X509_ALGOR_set0(alg, OBJ_nid2obj(nid), paramType, NULL) && X509_REQ_set1_signature_algo(req, alg)
		&& ASN1_BIT_STRING_set(bits, (unsigned char *)sig, sigLen)) {
		bits->flags = (bits->flags & ~0x07) | ASN1_STRING_FLAG_BITS_LEFT;
		X509_REQ_set0_signature(req, bits);
		bits = NULL;
		len = i2d_X509_REQ(req, &der);
	}
	ASN1_BIT_STRING_free(bits);
	X509_ALGOR_free(alg);
	return req == NULL ? COR_ARGUMENTS_BAD : put_der(len, der, out, outLen);
}

int encodeReqInfo(void **pNamePtr, const SGD_NAME_INFO *sgdNameInfo, const unsigned char *pubKeyPtr, int pubKeyLen,
		unsigned char *reqPtr, int *pulTotalBits)
{
	if (pubKeyLen != 64)
		return COR_ARGUMENTS_BAD;
	return req_start(pNamePtr, sgdNameInfo, sm2_key(pubKeyPtr, pubKeyPtr + 32, NULL), reqPtr, pulTotalBits);
}

/* the signature is r||s, 32 bytes each */
int genP10(void **pNamePtr, const unsigned char *pbSign, int nSignLen, unsigned char *inReqPtr, int *pulTotalBits)
{
	ECCSignature sig;
	unsigned char *der = NULL;
	int len, rv;

	if (nSignLen != 64)
		return COR_ARGUMENTS_BAD;
	memset(&sig, 0, sizeof(sig));
	memcpy(sig.r + 32, pbSign, 32);
	memcpy(sig.s + 32, pbSign + 32, 32);
	len = sm2_sig_to_der(&sig, &der);
	rv = req_finish(*pNamePtr, NID_SM2_with_SM3, V_ASN1_UNDEF, der, len, inReqPtr, pulTotalBits);
	OPENSSL_free(der);
	return rv;
}

int encodeReqInfo_RSA(void **pNamePtr, const SGD_NAME_INFO *sgdNameInfo, const RSArefPublicKey *pubKeyPtr,
		unsigned char *reqPtr, int *pulTotalBits)
{
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	BIGNUM *n = BN_bin2bn(pubKeyPtr->m, sizeof(pubKeyPtr->m), NULL), *e = BN_bin2bn(pubKeyPtr->e, sizeof(pubKeyPtr->e), NULL);
	EVP_PKEY *key = NULL;

	if (bld != NULL && n != NULL && e != NULL && BN_num_bits(n) == (int)pubKeyPtr->bits
		&& OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, n) && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, e))
		key = key_fromdata("RSA", bld, EVP_PKEY_PUBLIC_KEY);
	else
		OSSL_PARAM_BLD_free(bld);
	BN_free(n);
	BN_free(e);
	return req_start(pNamePtr, sgdNameInfo, key, reqPtr, pulTotalBits);
}

int genP10_RSA(void **pNamePtr, const unsigned char *pbSign, int nSignLen, unsigned char *inReqPtr, int *pulTotalBits)
{
	return req_finish(*pNamePtr, NID_sha1WithRSAEncryption, V_ASN1_NULL, pbSign, nSignLen, inReqPtr, pulTotalBits);
}

int freeP10(void **pNamePtr)
{
	X509_REQ_free(*pNamePtr);
	*pNamePtr = NULL;
	return COR_OK;
}

/* ---------- certificates ---------- */

static X509 *cert_of(const unsigned char *der, int len)
{
	return der == NULL || len <= 0 ? NULL : d2i_X509(NULL, &der, len);
}

/* the subject name as text to the third buffer, the subject public key (04||x||y for SM2) to the fifth */
int DecodeCert(const unsigned char *pbCertBlob, int dwCertLen, unsigned char *p_pbNameList, int *p_nNameListLen,
		unsigned char *p_pbPublicKey, int *p_nPublicKeyLen)
{
	X509 *cert = cert_of(pbCertBlob, dwCertLen);
	char *name = cert ? X509_NAME_oneline(X509_get_subject_name(cert), NULL, 0) : NULL;
	int rv = name == NULL ? COR_DERDECODE_ERR : put(name, strlen(name), p_pbNameList, p_nNameListLen);

	if (rv == COR_OK)
		rv = put_string(X509_get0_pubkey_bitstr(cert), p_pbPublicKey, p_nPublicKeyLen);
	OPENSSL_free(name);
	X509_free(cert);
	return rv;
}

static int set_issuer_and_serial(PKCS7_ISSUER_AND_SERIAL *ias, X509 *cert)
{
	ASN1_INTEGER *serial = ASN1_INTEGER_dup(X509_get0_serialNumber(cert));

	if (serial == NULL || !X509_NAME_set(&ias->issuer, X509_get_issuer_name(cert))) {
		ASN1_INTEGER_free(serial);
		return 0;
	}
	ASN1_INTEGER_free(ias->serial);
	ias->serial = serial;
	return 1;
}

static int put_p7(PKCS7 *p7, int ok, unsigned char *out, int *outLen)
{
	unsigned char *der = NULL;
	int rv = put_der(ok ? i2d_PKCS7(p7, &der) : -1, der, out, outLen);

	PKCS7_free(p7);
	return rv;
}

/* ---------- PKCS#7 SignedData ---------- */

/* SignedData over SM3 with the certificate and one SM2 SignerInfo; data NULL: detached */
static int p7_sign_encode(const unsigned char *cert, int certLen, const unsigned char *data, int dataLen,
		const unsigned char *sig, int sigLen, unsigned char *out, int *outLen)
{
	X509 *x = cert_of(cert, certLen);
	PKCS7 *p7 = PKCS7_new();
	PKCS7_SIGNER_INFO *si = PKCS7_SIGNER_INFO_new();
	int ok;

	if (x == NULL) {
		PKCS7_SIGNER_INFO_free(si);
		PKCS7_free(p7);
		return COR_DERDECODE_ERR;
	}
	ok = p7 != NULL && si != NULL && PKCS7_set_type(p7, NID_pkcs7_signed) && PKCS7_content_new(p7, NID_pkcs7_data)
		&& PKCS7_add_certificate(p7, x) && ASN1_INTEGER_set(si->version, 1)
		&& set_issuer_and_serial(si->issuer_and_serial, x)
		&& X509_ALGOR_set0(si->digest_alg, OBJ_nid2obj(NID_sm3), V_ASN1_NULL, NULL)
		&& X509_ALGOR_set0(si->digest_enc_alg, OBJ_txt2obj(OID_SM2_SIGN, 1), V_ASN1_UNDEF, NULL)
		&& ASN1_OCTET_STRING_set(si->enc_digest, sig, sigLen);
	if (ok && PKCS7_add_signer(p7, si))
		si = NULL;
	else
		ok = 0;
	if (ok)
		ok = data != NULL ? ASN1_OCTET_STRING_set(p7->d.sign->contents->d.data, data, dataLen) : PKCS7_set_detached(p7, 1);
	PKCS7_SIGNER_INFO_free(si);
	X509_free(x);
	return put_p7(p7, ok, out, outLen);
}

/* the certificate's DER and the DER signature of a SignedData; data non-NULL: its content too */
static int p7_sign_decode(const unsigned char *der, int len, unsigned char *cert, int *certLen,
		unsigned char *data, int *dataLen, unsigned char *sig, int *sigLen)
{
	PKCS7 *p7 = der == NULL ? NULL : d2i_PKCS7(NULL, &der, len);
	PKCS7_SIGNER_INFO *si = NULL;
	X509 *x = NULL;
	unsigned char *certDer = NULL;
	int rv = COR_DERDECODE_ERR;

	if (p7 != NULL && PKCS7_type_is_signed(p7)) {
		si = sk_PKCS7_SIGNER_INFO_value(p7->d.sign->signer_info, 0);
		x = sk_X509_value(p7->d.sign->cert, 0);
	}
	if (si != NULL && x != NULL)
		rv = put_der(i2d_X509(x, &certDer), certDer, cert, certLen);
	if (rv == COR_OK)
		rv = put_string(si->enc_digest, sig, sigLen);
	if (rv == COR_OK && data != NULL)
		rv = PKCS7_type_is_data(p7->d.sign->contents) ? put_string(p7->d.sign->contents->d.data, data, dataLen)
			: COR_DERDECODE_ERR;
	PKCS7_free(p7);
	return rv;
}

int P7SignDataEncode(const unsigned char *pSignCert, int dwCertLen, const unsigned char *pbInData, int nInDataLen,
		const unsigned char *pbSign, int nSignLen, unsigned char *p_pbP7Signeddata, int *p_nP7SigneddataLen)
{
	if (pbInData == NULL)
		return COR_ARGUMENTS_BAD;
	return p7_sign_encode(pSignCert, dwCertLen, pbInData, nInDataLen, pbSign, nSignLen, p_pbP7Signeddata, p_nP7SigneddataLen);
}

int P7SignDataDecode(const unsigned char *pbP7SignData, int nP7SignDataLen, unsigned char *p_pbSignCert,
		int *p_nSignCertLen, unsigned char *p_pbSrcInData, int *p_nSrcInDataLen, unsigned char *p_pbSign, int *p_nSignLen)
{
	if (p_pbSrcInData == NULL)
		return COR_ARGUMENTS_BAD;
	return p7_sign_decode(pbP7SignData, nP7SignDataLen, p_pbSignCert, p_nSignCertLen,
			p_pbSrcInData, p_nSrcInDataLen, p_pbSign, p_nSignLen);
}

int P7SignDataEncodeDetach(const unsigned char *pSignCert, int dwCertLen, const unsigned char *pbSign, int nSignLen,
		unsigned char *p_pbSignedData, int *p_nSignedDataLen)
{
	return p7_sign_encode(pSignCert, dwCertLen, NULL, 0, pbSign, nSignLen, p_pbSignedData, p_nSignedDataLen);
}

int P7SignDataDecodeDetach(const unsigned char *pbP7SignData, int nP7SignDataLen, unsigned char *p_pbSignCert,
		int *p_nSignCertLen, unsigned char *p_pbSign, int *p_nSignLen)
{
	return p7_sign_decode(pbP7SignData, nP7SignDataLen, p_pbSignCert, p_nSignCertLen, NULL, NULL, p_pbSign, p_nSignLen);
}

/* ---------- PKCS#7 EnvelopedData ---------- */

/* one SM2 RecipientInfo holding the DER SM2 cipher of the session key, content SM4-CBC under iv */
int P7EnvelopeEncode(const unsigned char *pCert, int nCertLen, const unsigned char *pbIV, int nIVLen,
		const unsigned char *pbEncKey, int nEncKeyLen, const unsigned char *pbEncData, int nEncDataLen,
		unsigned char *p_pbEnvelope, int *p_nEnvelopeLen)
{
	X509 *x = cert_of(pCert, nCertLen);
	PKCS7 *p7 = PKCS7_new();
	PKCS7_RECIP_INFO *ri = PKCS7_RECIP_INFO_new();
	PKCS7_ENC_CONTENT *ec;
	ASN1_OCTET_STRING *iv = ASN1_OCTET_STRING_new();
	int ok;

	if (x == NULL) {
		ASN1_OCTET_STRING_free(iv);
		PKCS7_RECIP_INFO_free(ri);
		PKCS7_free(p7);
		return COR_DERDECODE_ERR;
	}
	ok = p7 != NULL && ri != NULL && iv != NULL && PKCS7_set_type(p7, NID_pkcs7_enveloped)
		&& PKCS7_add_recipient_info(p7, ri);
	if (!ok)
		PKCS7_RECIP_INFO_free(ri);
	ec = ok ? p7->d.enveloped->enc_data : NULL;
	ok = ok && ASN1_INTEGER_set(ri->version, 0) && set_issuer_and_serial(ri->issuer_and_serial, x)
		&& X509_ALGOR_set0(ri->key_enc_algor, OBJ_txt2obj(OID_SM2_ENCRYPT, 1), V_ASN1_UNDEF, NULL)
		&& ASN1_OCTET_STRING_set(ri->enc_key, pbEncKey, nEncKeyLen)
		&& ASN1_OCTET_STRING_set(iv, pbIV, nIVLen)
		&& X509_ALGOR_set0(ec->algorithm, OBJ_nid2obj(NID_sm4_cbc), V_ASN1_OCTET_STRING, iv);
	if (ok)
		iv = NULL;
	ok = ok && (ec->enc_data = ASN1_OCTET_STRING_new()) != NULL
		&& ASN1_OCTET_STRING_set(ec->enc_data, pbEncData, nEncDataLen);
	ASN1_OCTET_STRING_free(iv);
	X509_free(x);
	return put_p7(p7, ok, p_pbEnvelope, p_nEnvelopeLen);
}

/* the DER SM2 cipher of the session key, the encrypted content and the IV of an EnvelopedData */
int P7EnvelopeDecode(const unsigned char *pbEnvelope, int nEnvelopeLen, unsigned char *p_pbEncKey, int *p_nEncKeyLen,
		unsigned char *p_pbEncData, int *p_nEncDataLen, unsigned char *p_pbIV, int *p_nIVLen)
{
	PKCS7 *p7 = pbEnvelope == NULL ? NULL : d2i_PKCS7(NULL, &pbEnvelope, nEnvelopeLen);
	PKCS7_RECIP_INFO *ri = NULL;
	const ASN1_TYPE *param = NULL;
	int rv = COR_DERDECODE_ERR;

	if (p7 != NULL && PKCS7_type_is_enveloped(p7)) {
		ri = sk_PKCS7_RECIP_INFO_value(p7->d.enveloped->recipientinfo, 0);
		param = p7->d.enveloped->enc_data->algorithm->parameter;
	}
	if (ri != NULL && param != NULL && param->type == V_ASN1_OCTET_STRING
		&& (rv = put_string(ri->enc_key, p_pbEncKey, p_nEncKeyLen)) == COR_OK
		&& (rv = put_string(p7->d.enveloped->enc_data->enc_data, p_pbEncData, p_nEncDataLen)) == COR_OK)
		rv = put_string(param->value.octet_string, p_pbIV, p_nIVLen);
	PKCS7_free(p7);
	return rv;
}
