/*
 * Holds the arguments of decryptWithCompanyKey across the authentication step, so decryptGroupKey
 * can run with them once authentication calls back.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Runs after authentication in decryptWithCompanyKey. It decrypts the group key with the company
 * key.
 */
final class DecryptWithCompanyKeyCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    /**
     * Holds the encrypted group key passed in by decryptWithCompanyKey, not a group id;
     * decryptGroupKey later decrypts it.
     */
    private final String groupId;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private DecryptWithCompanyKeyCallback(GroupOperations factory, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.groupId = groupId;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // If the company key is still not loaded, decryptGroupKey re-authenticates and restarts
        // the flow instead of decrypting here.
        return groupOps.decryptGroupKey(groupId, callback, errorCallback, msg);
    }

    public static Handler.Callback create(GroupOperations factory, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        return new DecryptWithCompanyKeyCallback(factory, groupId, callback, errorCallback);
    }
}
