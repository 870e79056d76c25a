package com.valdadex.util;

import android.util.Base64;

import com.valdadex.constants.BayunError;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.KeyAgreement;

/**
 * ECIES-style wrapping on P-256 (secp256r1): ECDH between a fresh ephemeral key pair and the
 * recipient's public key gives the kek (Base64 NO_WRAP of SHA-256 of the shared secret), which locks
 * the text through JnCryptorUtil. The ephemeral public key travels as "encryptedKek". Keys are
 * Base64 (NO_WRAP) of their X.509 (public) and PKCS#8 (private) encodings.
 */
public class EccCrypto {
    /**
     * Every pair made here is on this curve; a recipient key on another curve makes the ECDH
     * agreement fail.
     */
    private static final String CURVE = "secp256r1";

    /**
     * A new P-256 key pair.
     *
     * @return {"publicKey": Base64 X.509, "privateKey": Base64 PKCS#8}
     * @throws BayunException BayunErrorSomethingWentWrong
     */
    public static HashMap<String, String> generateKeyPairs() {
        try {
            KeyPair keyPair = newKeyPair();
            HashMap<String, String> keyPairs = new HashMap<String, String>();
            keyPairs.put("publicKey", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
            keyPairs.put("privateKey", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
            return keyPairs;
        } catch (GeneralSecurityException e) {
            throw new BayunException(BayunError.ERROR_SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Locks plainText for the owner of publicKey.
     *
     * @return {"encryptedText": JnCryptor text under the ECDH kek, "encryptedKek": Base64 X.509 of the ephemeral public key}
     * @throws BayunException BayunErrorEncryptionFailed
     */
    public static HashMap<String, String> encrypt(String plainText, String publicKey, String companyEmployeeId) {
        try {
            PublicKey recipientKey = decodePublicKey(publicKey);
            // A fresh ephemeral pair on each call, so the same text and recipient give a new kek
            // and encryptedKek every time.
            KeyPair ephemeral = newKeyPair();
            String kek = deriveKek(ephemeral.getPrivate(), recipientKey);

            HashMap<String, String> result = new HashMap<String, String>();
            result.put("encryptedText", JnCryptorUtil.encrypt(plainText, kek, companyEmployeeId));
            // Only the public half of the ephemeral pair leaves this method, so only the
            // recipient's private key can rebuild the kek.
            result.put("encryptedKek", Base64.encodeToString(ephemeral.getPublic().getEncoded(), Base64.NO_WRAP));
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new BayunException(BayunError.ERROR_ENCRYPTION_FAILED);
        }
    }

    /**
     * Unwraps: ECDH of privateKey with the ephemeral public key in encryptedKek gives the kek that
     * opens encryptedText.
     *
     * @return the plain text
     * @throws BayunException BayunErrorDecryptionFailed, also for a wrong key
     */
    public static String decrypt(String encryptedText, String encryptedKek, String privateKey, String companyEmployeeId) {
        String plainText;
        try {
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey.trim(), Base64.NO_WRAP)));
            // Recipient side of the agreement: privateKey with the ephemeral public key gives the
            // same shared secret the sender got from the ephemeral private key and the recipient's
            // public key.
            String kek = deriveKek(key, decodePublicKey(encryptedKek));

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

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(CURVE), new SecureRandom());
        return generator.generateKeyPair();
    }

    private static PublicKey decodePublicKey(String publicKey) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.trim(), Base64.NO_WRAP)));
    }

    /**
     * Base64 (NO_WRAP) of SHA-256 of the ECDH shared secret.
     */
    private static String deriveKek(PrivateKey privateKey, PublicKey publicKey) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        // true marks the last phase; two-party ECDH has only this one.
        agreement.doPhase(publicKey, true);
        byte[] sharedSecret = agreement.generateSecret();
        // The 32-byte P-256 secret hashes to 32 bytes, which is 44 Base64 characters.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(sharedSecret), Base64.NO_WRAP);
    }
}
