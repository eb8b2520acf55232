/*
 * Stand-in code shared by libzayk.so (zayk.c) and libcocrypto.so (cocrypto.c), which stand in for
 * the ZAYK card's driver and the PKCS#7/P10 helper library: SM2 keys, signature and cipher DER.
 */
#include <string.h>
#include <openssl/asn1t.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/obj_mac.h>
#include "sm2.h"

typedef struct {
	BIGNUM *x;
	BIGNUM *y;
	ASN1_OCTET_STRING *hash;
	ASN1_OCTET_STRING *ciphertext;
} SM2_CIPHER_DER;

ASN1_SEQUENCE(SM2_CIPHER_DER) = {
	ASN1_SIMPLE(SM2_CIPHER_DER, x, BIGNUM),
	ASN1_SIMPLE(SM2_CIPHER_DER, y, BIGNUM),
	ASN1_SIMPLE(SM2_CIPHER_DER, hash, ASN1_OCTET_STRING),
	ASN1_SIMPLE(SM2_CIPHER_DER, ciphertext, ASN1_OCTET_STRING),
} ASN1_SEQUENCE_END(SM2_CIPHER_DER)

IMPLEMENT_ASN1_FUNCTIONS(SM2_CIPHER_DER)

EVP_PKEY *key_fromdata(const char *type, OSSL_PARAM_BLD *bld, int selection)
{
	OSSL_PARAM *params = bld ? OSSL_PARAM_BLD_to_param(bld) : NULL;
	EVP_PKEY_CTX *ctx = params ? EVP_PKEY_CTX_new_from_name(NULL, type, NULL) : NULL;
	EVP_PKEY *key = NULL;

	if (ctx == NULL || EVP_PKEY_fromdata_init(ctx) <= 0 || EVP_PKEY_fromdata(ctx, &key, selection, params) <= 0)
		key = NULL;
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	return key;
}

EVP_PKEY *sm2_key(const unsigned char *x, const unsigned char *y, const unsigned char *d)
{
	EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
	EC_POINT *point = group ? EC_POINT_new(group) : NULL;
	BIGNUM *bx = x ? BN_bin2bn(x, 32, NULL) : NULL;
	BIGNUM *by = y ? BN_bin2bn(y, 32, NULL) : NULL;
	BIGNUM *priv = d ? BN_bin2bn(d, 32, NULL) : NULL;
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	EVP_PKEY *key = NULL;
	unsigned char pub[65];
	int ok = point != NULL && bld != NULL;

	if (ok)
		ok = x ? bx != NULL && by != NULL && EC_POINT_set_affine_coordinates(group, point, bx, by, NULL)
		       : priv != NULL && EC_POINT_mul(group, point, priv, NULL, NULL, NULL);
	ok = ok && EC_POINT_point2oct(group, point, POINT_CONVERSION_UNCOMPRESSED, pub, sizeof(pub), NULL) == sizeof(pub)
		&& OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, SN_sm2, 0)
		&& OSSL_PARAM_BLD_push_octet_string(bld, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof(pub))
		&& (priv == NULL || OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, priv));
	if (ok)
		key = key_fromdata("SM2", bld, priv ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY);
	else
		OSSL_PARAM_BLD_free(bld);
	BN_clear_free(priv);
	BN_free(bx);
	BN_free(by);
	EC_POINT_free(point);
	EC_GROUP_free(group);
	return key;
}

int sm2_sig_to_der(const ECCSignature *sig, unsigned char **der)
{
	ECDSA_SIG *s = ECDSA_SIG_new();
	BIGNUM *r = BN_bin2bn(sig->r, 64, NULL), *sv = BN_bin2bn(sig->s, 64, NULL);
	int len = -1;

	*der = NULL;
	if (s != NULL && r != NULL && sv != NULL && ECDSA_SIG_set0(s, r, sv))
		r = sv = NULL, len = i2d_ECDSA_SIG(s, der);
	BN_free(r);
	BN_free(sv);
	ECDSA_SIG_free(s);
	return len;
}

int sm2_sig_from_der(const unsigned char *der, long len, ECCSignature *sig)
{
	ECDSA_SIG *s = d2i_ECDSA_SIG(NULL, &der, len);
	int ok = s != NULL && BN_num_bytes(ECDSA_SIG_get0_r(s)) <= 64 && BN_num_bytes(ECDSA_SIG_get0_s(s)) <= 64;

	if (ok) {
		BN_bn2binpad(ECDSA_SIG_get0_r(s), sig->r, 64);
		BN_bn2binpad(ECDSA_SIG_get0_s(s), sig->s, 64);
	}
	ECDSA_SIG_free(s);
	return ok ? 0 : -1;
}

int sm2_cipher_to_der(const ECCCipher *c, unsigned char **der)
{
	SM2_CIPHER_DER *d = SM2_CIPHER_DER_new();
	int len = -1;

	*der = NULL;
	if (d != NULL && c->L <= sizeof(c->C)
		&& BN_bin2bn(c->x, 64, d->x) && BN_bin2bn(c->y, 64, d->y)
		&& ASN1_OCTET_STRING_set(d->hash, c->M, sizeof(c->M))
		&& ASN1_OCTET_STRING_set(d->ciphertext, c->C, c->L))
		len = i2d_SM2_CIPHER_DER(d, der);
	SM2_CIPHER_DER_free(d);
	return len;
}

int sm2_cipher_from_der(const unsigned char *der, long len, ECCCipher *c)
{
	SM2_CIPHER_DER *d = d2i_SM2_CIPHER_DER(NULL, &der, len);
	int ok = d != NULL && BN_num_bytes(d->x) <= 64 && BN_num_bytes(d->y) <= 64
		&& ASN1_STRING_length(d->hash) == sizeof(c->M)
		&& ASN1_STRING_length(d->ciphertext) <= (int)sizeof(c->C);

	if (ok) {
		memset(c, 0, sizeof(*c));
		BN_bn2binpad(d->x, c->x, 64);
		BN_bn2binpad(d->y, c->y, 64);
		memcpy(c->M, ASN1_STRING_get0_data(d->hash), sizeof(c->M));
		c->L = ASN1_STRING_length(d->ciphertext);
		memcpy(c->C, ASN1_STRING_get0_data(d->ciphertext), c->L);
	}
	SM2_CIPHER_DER_free(d);
	return ok ? 0 : -1;
}
