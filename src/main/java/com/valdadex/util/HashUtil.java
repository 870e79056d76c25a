package com.valdadex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salted hashes of passwords, passphrases and answers, and the salts for them.
 */
public class HashUtil {

    /**
     * SHA-256 of the salt followed by the text, as 64 hex digits.
     */
    public static String hash(String text, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Salt and text are joined without a separator: hash("pw", "ab") digests "abpw", the
            // same as hash("bpw", "a").
            return toHex(digest.digest((salt + text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new BayunException("BayunErrorSomethingWentWrong");
        }
    }

    public static String generateSalt() {
        // 16 bytes give 32 hex characters.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return toHex(salt);
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps the leading zero and prints a byte unsigned: 10 gives "0a" and -1 gives
            // "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
