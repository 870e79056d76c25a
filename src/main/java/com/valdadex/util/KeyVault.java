package com.valdadex.util;

import android.app.KeyguardManager;
import android.content.Context;

import com.valdadex.BayunCore;

import java.util.HashMap;

/**
 * The session's secrets (private keys, symmetric keys, tokens). They live in memory only and are
 * never written to disk.
 */
public class KeyVault {
    /**
     * One instance per process; clear() empties it for every KeyDeriver and caller.
     */
    private static final KeyVault instance = new KeyVault();
    /**
     * A plain HashMap, so every access must go through the synchronized methods below.
     */
    private final HashMap<String, String> secrets = new HashMap<>();

    private KeyVault() {
    }

    public static KeyVault getInstance() {
        return instance;
    }

    /**
     * Returns "" when the key is absent.
     */
    public synchronized String get(String key) {
        String value = secrets.get(key);
        // A stored null also reads as "".
        return value == null ? "" : value;
    }

    public synchronized void put(String key, String value) {
        secrets.put(key, value);
    }

    public synchronized void clear() {
        secrets.clear();
    }

    /**
     * "Success" while the device has stayed unlocked since its credential was confirmed, and
     * "BayunErrorDeviceAuthenticationRequired" once it is locked again.
     */
    public String getAuthResult() {
        // Requires BayunCore.appContext to be set before the first call.
        KeyguardManager keyguardManager = (KeyguardManager) BayunCore.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceLocked() ? "BayunErrorDeviceAuthenticationRequired" : "Success";
    }
}
