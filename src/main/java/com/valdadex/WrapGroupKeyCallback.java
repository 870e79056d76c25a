package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Fires after the group details fetch when no group key was cached. It goes back through
 * joinPublicGroup to wrap the key.
 */
final class WrapGroupKeyCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    private final String groupId;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private WrapGroupKeyCallback(GroupOperations factory, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.groupId = groupId;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The retry starts from the id check and authentication again.
        return groupOps.retryWrapGroupKey(groupId, callback, errorCallback, msg);
    }

    public static Handler.Callback create(GroupOperations factory, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        return new WrapGroupKeyCallback(factory, groupId, callback, errorCallback);
    }
}
