/*
 * Exercises the PKCS#10 request and PKCS#7 signed-data and envelope calls of ZAYKMMKApi and checks
 * their output independently with Bouncy Castle. Requests are parsed and their signatures verified
 * against the key they carry. Signed data and envelopes are built for a certificate that a
 * throw-away CA issues over the card's own SM2 public key, so card index 1 holds the matching
 * private key. External key material comes from ZAYKMMKApiTest.newKeyData, which also sets the
 * protection key property that SM4Module reads.
 */
package com.rentetia.api;

import com.rentetia.mmk.ECCrefPublicKey;
import com.rentetia.pkcs.CertInfos;
import com.rentetia.socket.ZAYKJceGlobal;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/** The PKCS#10 and PKCS#7 jobs of ZAYKMMKApi, run against the libzayk and libcocrypto stand-ins. */
class ZAYKMMKApiPkcsTest {

    /**
     * The provider object is handed to each builder and generator directly, so it never has to be
     * registered with Security.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * Used both as the signed or enveloped content and as a byte pattern searched for inside the
     * encodings.
     */
    static final byte[] DATA = "PKCS#7 content".getBytes();

    /**
     * p10WithCardIndex expects a comma-separated OU such as "dev,ops" to come back as two OU
     * entries, and pkcsParameterErrors expects six entries to be refused.
     */
    static CertInfos info(String ou) {
        return new CertInfos.Builder().Cn("card user").O("Rentetia").Ou(ou).C("CN").S("Beijing").L("Haidian")
                .E("user@example.com").build();
    }

    /** a certificate, issued by a throw-away CA, that carries the SM2 public key 04||x||y */
    static String certFor(byte[] point) throws Exception {
        // The key is declared as id_ecPublicKey on the sm2p256v1 curve, and its bit string is the
        // 65-byte uncompressed point.
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1), point);
        // A fresh CA key pair is generated on each call and discarded once it has signed the
        // certificate.
        KeyPairGenerator ca = KeyPairGenerator.getInstance("EC", BC);
        ca.initialize(new ECGenParameterSpec("sm2p256v1"));
        Date now = new Date();
        // Serial 7, valid for one day (86400000 ms), returned as Base64 DER because the P7 calls
        // take the certificate as a string.
        return Base64.toBase64String(new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(7), now,
                new Date(now.getTime() + 86400000L), new X500Name("CN=card user"), spki)
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(ca.generateKeyPair().getPrivate()))
                .getEncoded());
    }

    /**
     * Prefixes 0x04 (uncompressed point) to x||y, giving 1 + 64 = 65 bytes.
     */
    static byte[] point(byte[] xy) {
        byte[] p = new byte[65];
        p[0] = 4;
        System.arraycopy(xy, 0, p, 1, 64);
        return p;
    }

    /**
     * Builds the 65-byte point of the sign key at a card index; the coordinates sit in bytes 32 to
     * 63 of the x and y fields.
     */
    static byte[] cardPoint(int index) {
        ECCrefPublicKey pub = new ECCrefPublicKey();
        assertEquals(0, ZAYKMMKApi.SDF_ExportSignPublicKey_ECC(index, pub));
        byte[] xy = new byte[64];
        System.arraycopy(pub.x, 32, xy, 0, 32);
        System.arraycopy(pub.y, 32, xy, 32, 32);
        return point(xy);
    }

    /** parses the request and checks its signature with Bouncy Castle (SM2 ID 1234567812345678) */
    static PKCS10CertificationRequest verified(byte[] der) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(der);
        // The signature is checked with the public key taken from the request itself, so a request
        // whose key does not match the signing key fails here.
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                .build(req.getSubjectPublicKeyInfo())));
        return req;
    }

    /**
     * Naive search that returns the first offset where needle occurs in hay, or -1 if it never
     * does.
     */
    static int indexOf(byte[] hay, byte[] needle) {
        for (int i = 0; i + needle.length <= hay.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void p10WithCardIndex() throws Exception {
        // Index 1 with null key data makes the card key both sign the request and appear as its
        // subject key.
        PKCS10CertificationRequest req = verified(ZAYKMMKApi.ZAYK_P10Request(1, null, info("dev,ops")));
        assertArrayEquals(cardPoint(1), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        // The expected subject puts C first and E last, with the two OU values kept as separate
        // entries.
        assertEquals(new X500Name("C=CN,ST=Beijing,L=Haidian,O=Rentetia,OU=dev,OU=ops,CN=card user,E=user@example.com"),
                req.getSubject());
    }

    @Test
    void p10WithExternalKey() throws Exception {
        // Index 0 selects the caller's key data, laid out as x||y||protected D.
        byte[] keyData = ZAYKMMKApiTest.newKeyData();
        PKCS10CertificationRequest req = verified(ZAYKMMKApi.ZAYK_P10Request(0, keyData, info("dev")));
        assertArrayEquals(point(keyData), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    @Test
    void p10ExWithPlainKey() throws Exception {
        byte[] keyData = ZAYKMMKApiTest.newKeyData();
        // Replaces the protected D with its plaintext, because the Ex variant takes D unprotected.
        // newKeyData must run first: it initializes ZAYKMMKApiTest, whose static block sets the
        // property that PRIDEC needs.
        System.arraycopy(SM4Module.PRIDEC(Arrays.copyOfRange(keyData, 64, 96)), 0, keyData, 64, 32);
        PKCS10CertificationRequest req = verified(ZAYKMMKApi.ZAYK_P10RequestEx(0, keyData, info("dev")));
        assertArrayEquals(point(keyData), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    @Test
    void p10WithCardRsaKey() throws Exception {
        PKCS10CertificationRequest req = verified(Base64.decode(ZAYKMMKApi.ZAYK_P10Request_RSA(1, info("dev"))));
        // 1.2.840.113549.1.1.5 is sha1WithRSAEncryption, the algorithm the RSA request must be
        // signed with.
        assertEquals("1.2.840.113549.1.1.5", req.getSignatureAlgorithm().getAlgorithm().getId());
    }

    @Test
    void p7SignedDataAttached() throws Exception {
        // The certificate carries the card-1 public key, so the signer identified in the output
        // matches the key that signs.
        byte[] p7 = ZAYKMMKApi.ZAYK_P7SignDataEncode(1, new byte[0], certFor(cardPoint(1)), DATA);
        CMSSignedData parsed = new CMSSignedData(p7);
        assertArrayEquals(DATA, (byte[]) parsed.getSignedContent().getContent());
        // 1.2.156.10197.1.401 is the SM3 digest OID.
        assertEquals("1.2.156.10197.1.401", parsed.getSignerInfos().getSigners().iterator().next().getDigestAlgOID());
        assertEquals(0, ZAYKMMKApi.ZAYK_P7SignDataVerify(Base64.toBase64String(p7)));

        // Flipping the low bit of the first content byte inside the encoding leaves the structure
        // parseable but breaks the signature.
        p7[indexOf(p7, DATA)] ^= 1;
        assertNotEquals(0, ZAYKMMKApi.ZAYK_P7SignDataVerify(Base64.toBase64String(p7)));
    }

    @Test
    void p7SignedDataDetached() throws Exception {
        String p7 = ZAYKMMKApi.ZAYK_P7SignDataEncodeDetach(certFor(cardPoint(1)), 1, DATA);
        // A detached signature must not embed the content anywhere in its encoding.
        assertEquals(-1, indexOf(Base64.decode(p7), DATA));
        assertEquals(0, ZAYKMMKApi.ZAYK_P7SignDataVerifyDetach(p7, DATA));
        assertNotEquals(0, ZAYKMMKApi.ZAYK_P7SignDataVerifyDetach(p7, "other data".getBytes()));
    }

    @Test
    void p7EnvelopeRoundTrip() throws Exception {
        String cert = certFor(cardPoint(1));
        String envelope = ZAYKMMKApi.ZAYK_P7EnvelopeEncode(cert, DATA);
        // Only card index 1 holds the private key matching the certificate, so decoding with index
        // 2 must give null.
        assertArrayEquals(DATA, ZAYKMMKApi.ZAYK_P7EnvelopeDecode(1, envelope));
        assertNull(ZAYKMMKApi.ZAYK_P7EnvelopeDecode(2, envelope));

        // 16 bytes of content end in a block of pad 0x10; the content is the envelope's last 32 bytes, so
        // flipping the 17th from the end turns the last pad byte into 0x80 (negative) or 0x20 (over 16)
        byte[] sixteen = Base64.decode(ZAYKMMKApi.ZAYK_P7EnvelopeEncode(cert, "sixteen byte msg".getBytes()));
        for (int flip : new int[] {0x90, 0x30}) {
            byte[] bad = sixteen.clone();
            // bad.length - 17 is the last byte of the second-to-last 16-byte block; each flipped
            // copy must be refused rather than decoded.
            bad[bad.length - 17] ^= flip;
            assertNull(ZAYKMMKApi.ZAYK_P7EnvelopeDecode(1, Base64.toBase64String(bad)));
        }
    }

    @Test
    void pkcsParameterErrors() throws Exception {
        // Each call below is given one null, missing or oversized argument, and must fail instead
        // of producing output.
        String cert = certFor(cardPoint(1));
        assertNull(ZAYKMMKApi.ZAYK_P10Request(1, null, null));
        // Index 0 means external key data, so a null keyData leaves no key to sign with.
        assertNull(ZAYKMMKApi.ZAYK_P10Request(0, null, info("dev")));
        assertNull(ZAYKMMKApi.ZAYK_P10Request(1, null, info("a,b,c,d,e,f")));
        assertNull(ZAYKMMKApi.ZAYK_P10RequestEx(1, null, info("a,b,c,d,e,f")));
        assertNull(ZAYKMMKApi.ZAYK_P10Request_RSA(1, info("a,b,c,d,e,f")));
        assertNull(ZAYKMMKApi.ZAYK_P10Request_RSA(1, null));

        assertNull(ZAYKMMKApi.ZAYK_P7SignDataEncode(1, new byte[0], null, DATA));
        assertNull(ZAYKMMKApi.ZAYK_P7SignDataEncode(1, new byte[0], cert, null));
        assertNull(ZAYKMMKApi.ZAYK_P7SignDataEncode(1, null, cert, DATA));
        assertEquals(ZAYKJceGlobal.SGD_PARA_ERR, ZAYKMMKApi.ZAYK_P7SignDataVerify(null));
        // A bare certificate is not a PKCS#7 signed-data structure, so verification must report an
        // error.
        assertNotEquals(0, ZAYKMMKApi.ZAYK_P7SignDataVerify(cert));

        assertNull(ZAYKMMKApi.ZAYK_P7SignDataEncodeDetach(null, 1, DATA));
        assertNull(ZAYKMMKApi.ZAYK_P7SignDataEncodeDetach(cert, 1, null));
        // The detached verifier reports a null P7 as -1 rather than SGD_PARA_ERR.
        assertEquals(-1, ZAYKMMKApi.ZAYK_P7SignDataVerifyDetach(null, DATA));

        assertNull(ZAYKMMKApi.ZAYK_P7EnvelopeEncode(null, DATA));
        assertNull(ZAYKMMKApi.ZAYK_P7EnvelopeEncode(cert, null));
        assertNull(ZAYKMMKApi.ZAYK_P7EnvelopeDecode(1, null));
    }
}
