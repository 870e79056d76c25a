package com.valdadex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives keys from secrets and holds the session's symmetric keys. The keys are kept in KeyVault,
 * so every instance sees the same ones.
 */
public class KeyDeriver {
    /**
     * Changing the iteration count or the 256-bit length changes every derived value, so earlier
     * results would no longer match.
     */
    private static final int ITERATIONS = 10000;
    private static final String COMPANY_KEY = "companyKey";
    private static final String EMPLOYEE_KEY = "employeeKey";
    /**
     * A group key is stored under this prefix plus the group id, e.g. "groupKey_42".
     */
    private static final String GROUP_KEY = "groupKey_";

    /**
     * PBKDF2-HMAC-SHA256 of the password with the salt, as 64 hex digits.
     */
    public String derive(String password, String salt) {
        try {
            // The salt is used as its UTF-8 text bytes; a hex salt from HashUtil is not
            // hex-decoded first.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256);
            return HashUtil.toHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new BayunException("BayunErrorSomethingWentWrong");
        }
    }

    /**
     * A random 256-bit key, Base64.
     */
    public String generateKey() {
        // 32 bytes give 44 Base64 characters.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public String getCompanyKey() {
        return KeyVault.getInstance().get(COMPANY_KEY);
    }

    public void setCompanyKey(String companyKey) {
        KeyVault.getInstance().put(COMPANY_KEY, companyKey);
    }

    public void setEmployeeKey(String employeeKey) {
        KeyVault.getInstance().put(EMPLOYEE_KEY, employeeKey);
    }

    /**
     * The employee key.
     */
    public String getPrivateKey() {
        return KeyVault.getInstance().get(EMPLOYEE_KEY);
    }

    /**
     * The employee key; a new employee's key is generated here when there is none yet.
     */
    public String getEmployeePrivateKey() {
        // KeyVault returns "" for an absent key, so this covers both a key never set and one
        // cleared by deriveKeys.
        if (getPrivateKey().isEmpty()) {
            setEmployeeKey(generateKey());
        }
        return getPrivateKey();
    }

    public String getGroupKey(String groupId) {
        return KeyVault.getInstance().get(GROUP_KEY + groupId);
    }

    public void setGroupKey(String groupKey, String groupId) {
        KeyVault.getInstance().put(GROUP_KEY + groupId, groupKey);
    }

    /**
     * Drops the cached company and employee keys, so that the next sync loads them afresh.
     */
    public void deriveKeys() {
        // Stored as "" rather than removed; KeyVault.get reads both the same way.
        setCompanyKey("");
        setEmployeeKey("");
    }
}
