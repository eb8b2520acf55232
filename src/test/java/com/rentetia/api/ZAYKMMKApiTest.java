/*
 * Runs the card operations of ZAYKMMKApi: random numbers, SM2 signing, verification and
 * encryption, key import, SM4-CBC, SM3 hashing with sessions, and raw RSA. For the ECC calls an
 * index of 0 selects caller-supplied key material, and a nonzero index selects a key stored on the
 * card. The static block puts a random protection key into the system property that
 * SM4Module.PRIDEC reads, so D values wrapped by protect decrypt correctly. ZAYKMMKApiPkcsTest
 * also relies on newKeyData and on this setup.
 */
package com.rentetia.api;

import com.rentetia.mmk.ECCrefPrivateKey;
import com.rentetia.mmk.ECCrefPublicKey;
import com.rentetia.mmk.RSArefPrivateKey;
import com.rentetia.mmk.RSArefPublicKey;
import com.rentetia.socket.ZAYKJceGlobal;
import com.rentetia.socket.ZAYKSocketService;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import java.security.SecureRandom;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The card jobs of ZAYKMMKApi, run against the libzayk stand-in. */
class ZAYKMMKApiTest {

    /**
     * 32 ASCII bytes, the digest length signing accepts; parameterAndCardErrors expects 31 bytes
     * to be refused.
     */
    static final byte[] DIGEST = "12341234123412341234123412341234".getBytes();
    /**
     * A new 16-byte key on each JVM run, so tests never depend on a fixed protection key.
     */
    static final byte[] PROTECT_KEY = new SecureRandom().generateSeed(16);

    static {
        // Runs when the class is first initialized, before any test here or any call to
        // newKeyData. It stores the key as 32 hex digits, the form PRIDEC checks for.
        System.setProperty(SM4Module.PROTECT_KEY_PROPERTY, Hex.toHexString(PROTECT_KEY));
    }

    /** the private key D as callers hand it in: SM4-ECB under the protection key that the setting gives */
    static byte[] protect(byte[] D) {
        // Mirror of SM4Module.PRIDEC in the encrypt direction; D's length must be a multiple of 16
        // because no padding is added.
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(PROTECT_KEY));
        byte[] out = new byte[D.length];
        for (int i = 0; i < D.length; i += 16) {
            engine.processBlock(D, i, out, i);
        }
        return out;
    }

    /**
     * Takes the 32-byte value from the upper half of a 64-byte field, where the card structures
     * keep it.
     */
    static byte[] tail32(byte[] b) {
        return Arrays.copyOfRange(b, 32, 64);
    }

    /** a fresh SM2 pair from the card: x||y||SM4-encrypted D */
    static byte[] newKeyData() {
        ECCrefPublicKey pub = new ECCrefPublicKey();
        ECCrefPrivateKey pri = new ECCrefPrivateKey();
        assertEquals(0, ZAYKMMKApi.ZAYK_GenerateKeyPair_ECC(pub, pri));
        // 96 bytes: x at offset 0, y at 32, and the SM4-protected D at 64.
        byte[] keyData = new byte[96];
        System.arraycopy(pub.x, 32, keyData, 0, 32);
        System.arraycopy(pub.y, 32, keyData, 32, 32);
        System.arraycopy(protect(tail32(pri.D)), 0, keyData, 64, 32);
        return keyData;
    }

    @Test
    void random() {
        byte[] a = ZAYKMMKApi.ZAYK_GenerateRandom(32);
        assertEquals(32, a.length);
        // Two 32-byte draws are expected to differ; a collision is practically impossible.
        assertFalse(Arrays.equals(a, ZAYKMMKApi.ZAYK_GenerateRandom(32)));
    }

    @Test
    void externalKeySignAndVerify() {
        byte[] keyData = newKeyData();
        byte[] pub = Arrays.copyOf(keyData, 64);
        // Index 0 makes the signer use the protected D passed in, not a card key.
        byte[] sig = ZAYKMMKApi.ZAYK_sign_ECC(0, Arrays.copyOfRange(keyData, 64, 96), DIGEST);
        assertEquals(0, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(0, pub, DIGEST, sig));
        // Byte 40 lies in the s half (bytes 32 to 63) of the 64-byte r||s signature, so
        // verification must now fail.
        sig[40] ^= 1;
        assertNotEquals(0, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(0, pub, DIGEST, sig));
    }

    @Test
    void cardIndexSignAndVerify() {
        byte[] sig = ZAYKMMKApi.ZAYK_sign_ECC(1, null, DIGEST);
        assertEquals(0, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(1, null, DIGEST, sig));
        // The key at index 2 differs from the one at index 1, so a signature made by index 1 must
        // not verify there.
        assertNotEquals(0, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(2, null, DIGEST, sig));
    }

    @Test
    void encryptDecryptWithCardIndexAndExternalKeys() {
        byte[] plain = "an SM2 message".getBytes();
        assertArrayEquals(plain, ZAYKMMKApi.ZAYK_Decrypt_ECC(1, null, ZAYKMMKApi.ZAYK_Encrypt_ECC(1, null, plain)));

        byte[] keyData = newKeyData();
        byte[] enc = ZAYKMMKApi.ZAYK_Encrypt_ECC(0, Arrays.copyOf(keyData, 64), plain);
        // Ciphertext is x||y||M (32 bytes each) followed by C, which is as long as the plaintext:
        // 96 + 14 = 110 bytes here.
        assertEquals(96 + plain.length, enc.length);
        assertArrayEquals(plain, ZAYKMMKApi.ZAYK_Decrypt_ECC(0, Arrays.copyOfRange(keyData, 64, 96), enc));
    }

    @Test
    void importedKeyPairSignsAtItsIndex() {
        byte[] keyData = newKeyData();
        // After import the pair is addressable by index 7; signing there and verifying with the
        // external x||y shows the stored key is the imported one.
        assertEquals(0, ZAYKMMKApi.ZAYK_ImportKeyPair_ECC(7, ZAYKJceGlobal.SGD_SM2_1, keyData));
        byte[] sig = ZAYKMMKApi.ZAYK_sign_ECC(7, null, DIGEST);
        assertEquals(0, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(0, Arrays.copyOf(keyData, 64), DIGEST, sig));
    }

    @Test
    void sm4CbcRoundTrip() {
        byte[] key = "1234567812345678".getBytes();
        byte[] iv = new byte[16];
        byte[] plain = "0123456789abcdef0123456789ABCDEF".getBytes();
        // 32 bytes of plaintext is exactly two blocks; parameterAndCardErrors shows that 15 bytes
        // are refused, so input is not padded.
        byte[] enc = ZAYKMMKApi.SDF_Encrypt_EX(ZAYKJceGlobal.SGD_SMS4_CBC, 0, key, iv, plain);
        assertFalse(Arrays.equals(plain, enc));
        assertArrayEquals(plain, ZAYKMMKApi.SDF_Decrypt_EX(ZAYKJceGlobal.SGD_SMS4_CBC, 0, key, iv, enc));
    }

    @Test
    void oneShotHashEqualsInitUpdateFinal() {
        byte[] data = "data to hash".getBytes();
        ECCrefPublicKey pub = new ECCrefPublicKey();
        assertEquals(0, ZAYKMMKApi.SDF_ExportSignPublicKey_ECC(1, pub));

        // Init returns a session handle that update and final then use in that order.
        int session = ZAYKMMKApi.SDF_HashInit(ZAYKJceGlobal.SGD_SM3, pub);
        assertEquals(0, ZAYKMMKApi.SDF_HashUpdate(session, data, data.length));
        byte[] stepped = ZAYKMMKApi.SDF_HashFinal(session);

        assertEquals(32, stepped.length);
        // Both one-shot forms, by card index and by public key, must equal the stepped result.
        assertArrayEquals(stepped, ZAYKMMKApi.SDF_Hash(ZAYKJceGlobal.SGD_SM3, 1, null, data));
        assertArrayEquals(stepped, ZAYKMMKApi.SDF_Hash(ZAYKJceGlobal.SGD_SM3, pub, data));
    }

    @Test
    void hashStepWaitsWhileAnotherThreadHoldsItsSession() throws Exception {
        ECCrefPublicKey pub = new ECCrefPublicKey();
        assertEquals(0, ZAYKMMKApi.SDF_ExportSignPublicKey_ECC(1, pub));
        int session = ZAYKMMKApi.SDF_HashInit(ZAYKJceGlobal.SGD_SM3, pub);
        // The test thread now holds the HSM session, so the update started below has to wait for
        // it.
        assertEquals(session, ZAYKSocketService.ZAYK_GetHsmSessionIndex(session));
        Thread step = new Thread(() -> ZAYKMMKApi.SDF_HashUpdate(session, DIGEST, DIGEST.length));
        Thread holder = new Thread(() -> ZAYKSocketService.ZAYK_ReleaseHsmSessionByIndex(session));
        // Daemon threads cannot keep the JVM alive if one of them hangs.
        step.setDaemon(true);
        holder.setDaemon(true);
        step.start();
        // Gives the update time to start and block on the held session before the holder thread
        // releases it.
        Thread.sleep(200);
        holder.start();
        step.join(5000);
        // The update must have finished within 5 s of the release instead of staying blocked.
        assertFalse(step.isAlive());
        // The final hash equals the one-shot hash of DIGEST, showing that the waiting update ran
        // once and on this session.
        assertArrayEquals(ZAYKMMKApi.SDF_Hash(ZAYKJceGlobal.SGD_SM3, 1, null, DIGEST), ZAYKMMKApi.SDF_HashFinal(session));
    }

    @Test
    void rsaExternalAndCardIndexRoundTrips() {
        RSArefPublicKey pub = new RSArefPublicKey();
        RSArefPrivateKey pri = new RSArefPrivateKey();
        // A 1024-bit modulus is 128 bytes, so the input below is exactly one block.
        assertEquals(0, ZAYKMMKApi.SDF_GenerateKeyPair_RSA(1024, pub, pri));
        byte[] in = new byte[128];
        // Byte 0 stays zero and the rest are 'a', which keeps the input value below the modulus so
        // the raw operations round-trip it unchanged.
        Arrays.fill(in, 1, 128, (byte) 'a');
        byte[] enc = ZAYKMMKApi.SDF_ExternalPublicKeyOperation_RSA(pub, in);
        assertFalse(Arrays.equals(in, enc));
        assertArrayEquals(in, ZAYKMMKApi.SDF_ExternalPrivateKeyOperation_RSA(pri, enc));

        assertArrayEquals(in, ZAYKMMKApi.SDF_InternalPrivateKeyOperation_RSA(1,
                ZAYKMMKApi.SDF_InternalPublicKeyOperation_RSA(1, in)));
    }

    @Test
    void parameterAndCardErrors() {
        assertNull(ZAYKMMKApi.ZAYK_sign_ECC(1, null, new byte[31]));
        assertNull(ZAYKMMKApi.ZAYK_sign_ECC(0, new byte[31], DIGEST));
        assertEquals(ZAYKJceGlobal.SGD_PARA_ERR, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(1, null, DIGEST, new byte[63]));
        // Index 0 needs caller-supplied key data, so a null public key is a parameter error.
        assertEquals(ZAYKJceGlobal.SGD_PARA_ERR, ZAYKMMKApi.ZAYK_ExternalVerify_ECC(0, null, DIGEST, new byte[64]));
        assertEquals(ZAYKJceGlobal.SGD_PARA_ERR, ZAYKMMKApi.ZAYK_ImportKeyPair_ECC(0, ZAYKJceGlobal.SGD_SM2_1, newKeyData()));
        assertEquals(ZAYKJceGlobal.SGD_PARA_ERR, ZAYKMMKApi.ZAYK_ImportKeyPair_ECC(1, ZAYKJceGlobal.SGD_SM2_1, new byte[95]));
        // With the property cleared, import cannot unwrap D and must fail. The finally block
        // restores the key so later tests still work.
        System.clearProperty(SM4Module.PROTECT_KEY_PROPERTY);
        try {
            assertEquals(ZAYKJceGlobal.SGD_PARA_ERR, ZAYKMMKApi.ZAYK_ImportKeyPair_ECC(7, ZAYKJceGlobal.SGD_SM2_1, newKeyData()));
        } finally {
            System.setProperty(SM4Module.PROTECT_KEY_PROPERTY, Hex.toHexString(PROTECT_KEY));
        }
        // SDF_HashInit reports failure as a negative value rather than a session handle.
        assertTrue(ZAYKMMKApi.SDF_HashInit(0x80, null) < 0);

        byte[] enc = ZAYKMMKApi.ZAYK_Encrypt_ECC(1, null, "secret".getBytes());
        // Byte 70 lies in M (bytes 64 to 95), so the integrity check fails and decryption returns
        // null.
        enc[70] ^= 1;
        assertNull(ZAYKMMKApi.ZAYK_Decrypt_ECC(1, null, enc));
        assertNull(ZAYKMMKApi.ZAYK_Decrypt_ECC(1, null, new byte[96]));
        assertNull(ZAYKMMKApi.ZAYK_Encrypt_ECC(0, new byte[63], DIGEST));
        assertNull(ZAYKMMKApi.SDF_Encrypt_EX(ZAYKJceGlobal.SGD_SMS4_CBC, 0, new byte[16], new byte[16], new byte[15]));
        assertNotEquals(0, ZAYKMMKApi.SDF_ExportSignPublicKey_ECC(0, new ECCrefPublicKey()));
    }
}
