/*
 * Routes public-key encryption and decryption to the RSA/AES or the ECC implementation, according
 * to the encryption type stored in preferences and read through SecurityUtil. The type is re-read
 * on each check. Both methods return null when the stored type matches neither scheme.
 */
package com.valdadex.util;

import java.util.HashMap;

public class EncryptionDispatcher {

    public static HashMap<String, String> encryptForScheme(String plainText, String publicKey, String companyEmployeeId) {
        if (SecurityUtil.getEncryptionType().equals(EncryptionType.RSA_AES)) {
            return RsaAesCrypto.encrypt(plainText, publicKey, companyEmployeeId);
        } else if (SecurityUtil.getEncryptionType().equals(EncryptionType.ECC)) {
            return EccCrypto.encrypt(plainText, publicKey, companyEmployeeId);
        }
        return null;
    }

    public static String decryptForScheme(String encryptedText, String encryptedKek, String privateKey, String companyEmployeeId) {
        if (SecurityUtil.getEncryptionType().equals(EncryptionType.RSA_AES)) {
            return RsaAesCrypto.decrypt(encryptedText, encryptedKek, privateKey, companyEmployeeId);
        } else if (SecurityUtil.getEncryptionType().equals(EncryptionType.ECC)) {
            return EccCrypto.decrypt(encryptedText, encryptedKek, privateKey, companyEmployeeId);
        }
        return null;
    }
}
