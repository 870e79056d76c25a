package com.valdadex.util;

import android.util.Base64;

import com.valdadex.constants.BayunError;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Hybrid RSA-AES wrapping: a random kek locks the text through JnCryptorUtil, and RSA/OAEP
 * (SHA-256, MGF1-SHA-256) locks the kek for the holder of the private key. Keys are Base64
 * (NO_WRAP) of their X.509 (public) and PKCS#8 (private) encodings.
 */
public class RsaAesCrypto {
    private static final String TRANSFORMATION = "RSA/ECB/OAEPPadding";
    /**
     * Passed to every init, so both sides use SHA-256 for OAEP and for MGF1; a peer using any
     * other digest pair cannot unwrap the kek.
     */
    private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    /**
     * Locks plainText for the owner of publicKey.
     *
     * @return {"encryptedText": JnCryptor text under the kek, "encryptedKek": Base64 RSA/OAEP of the kek}
     * @throws BayunException BayunErrorEncryptionFailed
     */
    public static HashMap<String, String> encrypt(String plainText, String publicKey, String companyEmployeeId) {
        try {
            // A new random kek on each call: 32 bytes as 44 Base64 characters.
            String kek = new KeyDeriver().generateKey();
            String encryptedText = JnCryptorUtil.encrypt(plainText, kek, companyEmployeeId);

            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.trim(), Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP_SPEC);
            // The RSA payload is the kek's 44-character Base64 text as UTF-8, not the 32 raw
            // bytes; decrypt rebuilds that same string. A 2048-bit key would take up to 190 bytes
            // here.
            String encryptedKek = Base64.encodeToString(cipher.doFinal(kek.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

            HashMap<String, String> result = new HashMap<String, String>();
            result.put("encryptedText", encryptedText);
            result.put("encryptedKek", encryptedKek);
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new BayunException(BayunError.ERROR_ENCRYPTION_FAILED);
        }
    }

    /**
     * Unwraps: RSA/OAEP opens encryptedKek with privateKey, and the kek opens encryptedText.
     *
     * @return the plain text
     * @throws BayunException BayunErrorDecryptionFailed, also for a wrong key
     */
    public static String decrypt(String encryptedText, String encryptedKek, String privateKey, String companyEmployeeId) {
        String plainText;
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey.trim(), Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, OAEP_SPEC);
            // A wrong private key makes doFinal fail the OAEP check, which ends as
            // ERROR_DECRYPTION_FAILED below.
            String kek = new String(cipher.doFinal(Base64.decode(encryptedKek.trim(), Base64.NO_WRAP)), StandardCharsets.UTF_8);

            plainText = JnCryptorUtil.decrypt(encryptedText, kek, companyEmployeeId);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
        }
        // JnCryptorUtil answers a wrong kek with null rather than an exception
        if (plainText == null) {
            throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
        }
        return plainText;
    }
}
