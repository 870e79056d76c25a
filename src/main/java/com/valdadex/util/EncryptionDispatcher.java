package com.valdadex.util;

import java.util.HashMap;

public class EncryptionDispatcher {

    public static HashMap<String, String> encryptForScheme(String publicKey, String companyEmployeeId, String plainTextMessage) {
        if (SecurityUtil.getEncryptionType().equals(EncryptionType.RSA_AES)) {
            return RsaAesCrypto.encrypt(publicKey, companyEmployeeId, plainTextMessage);
        } else if (SecurityUtil.getEncryptionType().equals(EncryptionType.ECC)) {
            return EccCrypto.encrypt(publicKey, companyEmployeeId, plainTextMessage);
        }
        return null;
    }

    public static String encryptForSchemeString(String publicKey, String companyEmployeeId, String plainTextMessage, String per_bufID) {
        if (SecurityUtil.getEncryptionType().equals(EncryptionType.RSA_AES)) {
            return RsaAesCrypto.encrypt(publicKey, companyEmployeeId, plainTextMessage, per_bufID);
        } else if (SecurityUtil.getEncryptionType().equals(EncryptionType.ECC)) {
            return EccCrypto.encrypt(publicKey, companyEmployeeId, plainTextMessage, per_bufID);
        }
        return null;
    }
}
