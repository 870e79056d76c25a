/*
 * Encrypts and decrypts one 21-byte text with AesCipher in modes 0 and 1, under a 32-byte key and
 * a 16-byte IV, and asserts the exact bytes come back; 21 is not a multiple of the 16-byte AES
 * block, so padding must be added and removed.
 */
package com.valdadex.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** AES-CBC and AES-ECB give back exactly what they locked. */
public class AesCipherTest {
    private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DATA = "twenty-one bytes long".getBytes(StandardCharsets.UTF_8);

    @Test
    public void cbcAndEcbRoundTripExactly() throws Exception {
        for (int mode = 0; mode <= 1; mode++) {
            assertArrayEquals(DATA, AesCipher.decryptAes(IV, KEY, AesCipher.encryptAes(IV, KEY, DATA, mode), mode));
        }
    }
}
