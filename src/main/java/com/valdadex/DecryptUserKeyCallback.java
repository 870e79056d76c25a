/*
 * Stores an AuthManager, two strings and two callbacks, then on each message calls decryptUserKey
 * on that manager with them and the message, returning its result as is.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the message to {@link AuthManager#decryptUserKey}.
 */
final class DecryptUserKeyCallback implements Handler.Callback {

    private final AuthManager host;
    /**
     * key and value reach decryptUserKey in that order, as its first and second arguments.
     */
    private final String key;
    private final String value;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;

    private DecryptUserKeyCallback(AuthManager host, String key, String value, Handler.Callback callback1, Handler.Callback callback2) {
        this.host = host;
        this.key = key;
        this.value = value;
        this.callback1 = callback1;
        this.callback2 = callback2;
    }

    @Override
    public boolean handleMessage(Message message) {
        return host.decryptUserKey(key, value, callback1, callback2, message);
    }

    /**
     * The constructor is private, so create is the only way to obtain one.
     */
    public static Handler.Callback create(AuthManager host, String key, String value, Handler.Callback callback1, Handler.Callback callback2) {
        return new DecryptUserKeyCallback(host, key, value, callback1, callback2);
    }
}
