package com.valdadex.util;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

/**
 * The library's settings, kept in the "BayunSDK" shared preferences. Every value is stored as a
 * string, so a value written one way reads back through any of the typed getters.
 */
public class PreferencesStore {
    private final SharedPreferences preferences;

    public PreferencesStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns "" when the key is absent.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        // commit() writes synchronously and blocks the caller until the value is stored.
        preferences.edit().putString(key, value).commit();
    }

    public double getDouble(String key, double defaultValue) {
        String value = getString(key);
        // Any non-numeric stored text throws NumberFormatException here.
        return value.isEmpty() ? defaultValue : Double.parseDouble(value);
    }

    public void putDouble(String key, double value) {
        putString(key, String.valueOf(value));
    }

    public int getInt(String key, int defaultValue) {
        // Read through getDouble, so "3.9" gives 3; values beyond the int range clamp to
        // Integer.MAX_VALUE or MIN_VALUE.
        return (int) getDouble(key, defaultValue);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    /**
     * There is no getLong; reading through getDouble loses precision above 2^53.
     */
    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // Only "true" (any case) reads as true; any other non-empty text is false, not the
        // default.
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Stores the list as JSON.
     */
    public void putList(String key, List<?> list) {
        putString(key, new Gson().toJson(list));
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
