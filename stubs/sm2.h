/*
 * Stand-in code shared by the two native libraries that this project binds and that cannot be had
 * here: libzayk.so (the ZAYK card's SDF driver, zayk.c) and libcocrypto.so (the PKCS#7/P10 helper,
 * cocrypto.c). It holds the SDF structures, as the Java structures in com.rentetia.mmk lay them out,
 * and the SM2 key, signature and cipher conversions, done with OpenSSL 3's libcrypto.
 */
#ifndef ZAYK_STUB_SM2_H
#define ZAYK_STUB_SM2_H

#include <openssl/evp.h>
#include <openssl/param_build.h>

/* numbers are big-endian and right-aligned: a 256-bit value stands in bytes 32..63 */
typedef struct { unsigned int bits; unsigned char x[64]; unsigned char y[64]; } ECCrefPublicKey;
typedef struct { unsigned int bits; unsigned char D[64]; } ECCrefPrivateKey;
typedef struct { unsigned char r[64]; unsigned char s[64]; } ECCSignature;
typedef struct { unsigned char x[64]; unsigned char y[64]; unsigned char M[32]; unsigned int L; unsigned char C[136]; } ECCCipher;
typedef struct { unsigned int bits; unsigned char m[256]; unsigned char e[256]; } RSArefPublicKey;
typedef struct {
	unsigned int bits;
	unsigned char m[256]; unsigned char e[256]; unsigned char d[256];
	unsigned char prime[2][128]; unsigned char pexp[2][128]; unsigned char coef[128];
} RSArefPrivateKey;

/* a key of that type from the parameters built in bld, which it frees */
EVP_PKEY *key_fromdata(const char *type, OSSL_PARAM_BLD *bld, int selection);

/* an SM2 key from the 32-byte x, y and D; x and y NULL: the public point is D*G; D NULL: public only */
EVP_PKEY *sm2_key(const unsigned char *x, const unsigned char *y, const unsigned char *d);

/* ECCSignature <-> DER SEQUENCE { INTEGER r, INTEGER s }; *der is OPENSSL_free'd by the caller */
int sm2_sig_to_der(const ECCSignature *sig, unsigned char **der);
int sm2_sig_from_der(const unsigned char *der, long len, ECCSignature *sig);

/* ECCCipher <-> GM/T 0009 DER SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING ciphertext } */
int sm2_cipher_to_der(const ECCCipher *c, unsigned char **der);
int sm2_cipher_from_der(const unsigned char *der, long len, ECCCipher *c);

#endif
