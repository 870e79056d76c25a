/*
 * decryptGroupKey passes this to BayunCore.auth.authenticate when the company key is empty. The
 * arguments it stores let retryDecryptWithCompanyKey start the flow again with the same callbacks.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Fires after re-authentication when the company key was missing. It runs decryptWithCompanyKey
 * again from the start.
 */
final class RetryGroupKeyCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    /**
     * Holds the encrypted group key given to decryptGroupKey, not a group id.
     */
    private final String groupId;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private RetryGroupKeyCallback(GroupOperations factory, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.groupId = groupId;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The restart authenticates again. Each pass that still finds no company key creates a new
        // instance of this class and authenticates once more.
        return groupOps.retryDecryptWithCompanyKey(groupId, callback, errorCallback, msg);
    }

    public static Handler.Callback create(GroupOperations factory, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        return new RetryGroupKeyCallback(factory, groupId, callback, errorCallback);
    }
}
