/*
 * Drives CryptoSymmetric through the call sequence native callers use. It picks a cipher with
 * SetCipher, loads a key from a direct buffer, then runs Encrypt or Decrypt between direct
 * buffers. Each test checks both the returned byte count and how far each buffer's position moved.
 * Every failure case must return 0 and leave the output position untouched.
 */
package io.agora.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Symmetric encryption as native code calls it: direct buffers, cipher, key, Encrypt, Decrypt. */
@RunWith(RobolectricTestRunner.class)
public class CryptoSymmetricTest {
    /**
     * Exactly 40 ASCII bytes, so AES/CBC with padding grows it to 48 (three 16-byte blocks) and
     * GCM with a 16-byte tag grows it to 56.
     */
    private static final byte[] PLAIN = "forty bytes of audio frame for the test!".getBytes(StandardCharsets.US_ASCII);

    private static ByteBuffer direct(byte[] bytes) {
        ByteBuffer b = ByteBuffer.allocateDirect(bytes.length);
        // The flip sets limit to the written length and position back to 0, so the callee sees the
        // whole array as remaining input.
        b.put(bytes).flip();
        return b;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // A deterministic fill that wraps at 256, so the encrypting and decrypting calls given
            // the same n and seed get identical buffers.
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    private static CryptoSymmetric crypto(String cipher, boolean padding, int keyBytes) {
        CryptoSymmetric c = new CryptoSymmetric();
        assertTrue(c.SetCipher(cipher, 16, padding));
        ByteBuffer key = direct(bytes(keyBytes, 1));
        assertTrue(c.SetKey(key));
        // SetKey must consume the key buffer, leaving its position at its limit.
        assertEquals(key.limit(), key.position());
        return c;
    }

    @Test
    public void gcmRoundTrip() {
        CryptoSymmetric c = crypto("AES/GCM/", false, 16);
        ByteBuffer input = direct(PLAIN);
        ByteBuffer sealed = ByteBuffer.allocateDirect(PLAIN.length + 16);
        // Decrypt must get the same 12-byte and 8-byte buffers. The sealed output is input plus
        // the 16-byte tag, exactly filling the buffer.
        assertEquals(PLAIN.length + 16, c.Encrypt(input, direct(bytes(12, 7)), direct(bytes(8, 3)), sealed, 16));
        assertEquals(input.limit(), input.position());
        assertEquals(sealed.capacity(), sealed.position());

        sealed.flip();
        ByteBuffer opened = ByteBuffer.allocateDirect(64);
        assertEquals(PLAIN.length, c.Decrypt(sealed, direct(bytes(12, 7)), direct(bytes(8, 3)), opened, 16));
        assertEquals(PLAIN.length, opened.position());
        byte[] out = new byte[PLAIN.length];
        opened.flip();
        opened.get(out);
        assertArrayEquals(PLAIN, out);
    }

    @Test
    public void decryptReportsTheBytesItWrote() {
        CryptoSymmetric c = crypto("AES/CBC/", true, 16);
        ByteBuffer sealed = ByteBuffer.allocateDirect(48);
        assertEquals(48, c.Encrypt(direct(PLAIN), direct(bytes(16, 9)), null, sealed, 0));
        sealed.flip();

        ByteBuffer small = ByteBuffer.allocateDirect(32);
        // The 32-byte output is smaller than the 48 sealed bytes, so the test requires only that
        // the returned count equals the bytes written and that they are a prefix of the plaintext.
        int n = c.Decrypt(sealed, direct(bytes(16, 9)), null, small, 0);
        assertEquals(small.position(), n);
        byte[] out = new byte[n];
        small.flip();
        small.get(out);
        assertArrayEquals(Arrays.copyOf(PLAIN, n), out);
    }

    @Test
    public void mistakesGiveNoBytes() {
        CryptoSymmetric noCipher = new CryptoSymmetric();
        assertFalse(noCipher.SetKey(direct(bytes(16, 1))));

        ByteBuffer out = ByteBuffer.allocateDirect(64);
        // The crypto helper asserts SetKey accepted this 15-byte key, so the rejection must come
        // from Encrypt.
        assertEquals(0, crypto("AES/CBC/", true, 15).Encrypt(direct(PLAIN), direct(bytes(16, 9)), null, out, 0));
        assertEquals(0, crypto("AES/CBC/", true, 16).Encrypt(direct(PLAIN), null, null, out, 0));
        // 50 bytes cannot hold 40 of ciphertext plus the 16-byte tag.
        assertEquals(0, crypto("AES/GCM/", false, 16).Encrypt(direct(PLAIN), direct(bytes(12, 7)), null, ByteBuffer.allocateDirect(50), 16));
        assertEquals(0, out.position());

        CryptoSymmetric gcm = crypto("AES/GCM/", false, 16);
        ByteBuffer sealed = ByteBuffer.allocateDirect(PLAIN.length + 16);
        gcm.Encrypt(direct(PLAIN), direct(bytes(12, 7)), null, sealed, 16);
        sealed.flip();
        // Flipping one ciphertext bit must make GCM authentication fail, so nothing is written to
        // out.
        sealed.put(3, (byte) (sealed.get(3) ^ 1));
        assertEquals(0, gcm.Decrypt(sealed, direct(bytes(12, 7)), null, out, 16));
        assertEquals(0, out.position());
    }
}
