package com.valdadex.util;

/**
 * Asymmetric scheme a company uses, as the server names it in "encryptionType".
 */
public enum EncryptionType {
    RSA_AES,
    ECC;

    /**
     * Never returns null: anything but "ECC" is RSA_AES.
     */
    public static EncryptionType fromValue(String value) {
        // equalsIgnoreCase(null) is false, so null and "" also give RSA_AES; "ecc" gives ECC.
        return "ECC".equalsIgnoreCase(value) ? ECC : RSA_AES;
    }
}
