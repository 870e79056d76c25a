/*
 * Encrypts and decrypts strings in JNCryptor's AES-256 format, using two secrets derived from a
 * key and a company name. The *WithCredentials entry points first turn a password and salt into
 * that key through KeyDeriver. They then take the same path as encrypt and decrypt: normalise the
 * inputs, HMAC them into two keys, and run the cryptor. Output is Base64 without line breaks, and
 * decrypt expects the same form.
 */
package com.valdadex.util;

import android.util.Base64;

import com.valdadex.BayunCryptoEngine;

import java.io.UnsupportedEncodingException;

import javax.crypto.spec.SecretKeySpec;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class JnCryptorUtil {

    public static String encryptWithCredentials(String data, String password, String salt, String companyName) {
        KeyDeriver keyDeriver = new KeyDeriver();
        String key = keyDeriver.derive(password, salt);

        return encrypt(data, key, companyName);
    }

    public static String decryptWithCredentials(String data, String password, String salt, String companyName) {
        KeyDeriver keyDeriver = new KeyDeriver();
        String key = keyDeriver.derive(password, salt);

        return decrypt(data, key, companyName);
    }

    public static String encrypt(String data, String key, String companyName) {
        // Lower-casing and trimming make the derivation ignore case and surrounding spaces, so "
        // Acme" and "acme" produce the same keys. decrypt does the same, and the two must stay in
        // step.
        companyName = companyName.toLowerCase().trim();
        key = key.trim();

        String encryptionKey = deriveHash(key, companyName);
        // This value differs from the first only by the "$" appended to the company name ("acme$"
        // instead of "acme"), and it is handed to the cryptor as its second key.
        String iv = deriveSaltedHash(key, companyName);

        return encryptAes256(data, encryptionKey, iv);
    }

    public static String decrypt(String data, String key, String companyName) {
        companyName = companyName.toLowerCase().trim();
        key = key.trim();

        String encryptionKey = deriveHash(key, companyName);
        String iv = deriveSaltedHash(key, companyName);

        return decryptAes256(data, encryptionKey, iv);
    }

    private static String encryptAes256(String plainText, String encryptionKey, String iv) {
        JNCryptor cryptor = new AES256JNCryptor();

        byte[] cipherData = null;
        try {
            byte[] plainTextData = plainText.getBytes("UTF-8");
            byte[] ek = encryptionKey.getBytes("UTF-8");
            // The key spec is built from the UTF-8 bytes of the derived string itself, not from a
            // decoded form of it.
            SecretKeySpec encKey = new SecretKeySpec(ek, 0, ek.length, "AES");

            byte[] ivData = iv.getBytes("UTF-8");
            SecretKeySpec ivKey = new SecretKeySpec(ivData, 0, ivData.length, "AES");

            cipherData = cryptor.encryptData(plainTextData, encKey, ivKey);
        } catch (UnsupportedEncodingException | CryptorException e) {
            // Failures become a BayunException with a fixed error code, whereas decryptAes256
            // returns null instead.
            throw new BayunException("BayunErrorEncryptionFailed");
        }

        return Base64.encodeToString(cipherData, Base64.NO_WRAP);
    }

    private static String decryptAes256(String base64Data, String encryptionKey, String iv) {
        String clearText = null;
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] plainText = null;
        try {
            // Any failure caught below is printed and leaves clearText null, so callers get null
            // rather than an exception for data the cryptor rejects.
            byte[] cipherData = Base64.decode(base64Data, Base64.NO_WRAP);

            byte[] ku = encryptionKey.getBytes("UTF-8");
            SecretKeySpec encKey = new SecretKeySpec(ku, 0, ku.length, "AES");

            byte[] ivData = iv.getBytes("UTF-8");
            SecretKeySpec ivKey = new SecretKeySpec(ivData, 0, ivData.length, "AES");

            plainText = cryptor.decryptData(cipherData, encKey, ivKey);
            clearText = new String(plainText, "UTF-8");
        } catch (UnsupportedEncodingException | CryptorException e) {
            e.printStackTrace();
        }

        return clearText;
    }

    private static String deriveSaltedHash(String key, String companyName) {
        return BayunCryptoEngine.hmacSha256(key, companyName + "$");
    }

    private static String deriveHash(String key, String companyName) {
        return BayunCryptoEngine.hmacSha256(key, companyName);
    }
}
