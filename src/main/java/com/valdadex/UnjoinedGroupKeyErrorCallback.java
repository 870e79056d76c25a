/*
 * Holds an UnjoinedGroupsTask, a boolean array and one callback, and on each message calls
 * onGroupKeyError on that task with them, returning its result to the Handler.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the message, with the flags array and a callback, to
 * {@link AuthManager.UnjoinedGroupsTask}.
 */
final class UnjoinedGroupKeyErrorCallback implements Handler.Callback {

    private final AuthManager.UnjoinedGroupsTask host;
    /**
     * Only the array reference is kept, so its elements stay shared with whoever passed it to
     * create.
     */
    private final boolean[] flags;
    private final Handler.Callback callback;

    private UnjoinedGroupKeyErrorCallback(AuthManager.UnjoinedGroupsTask host, boolean[] flags, Handler.Callback callback) {
        this.host = host;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        return host.onGroupKeyError(flags, callback, message);
    }

    public static Handler.Callback create(AuthManager.UnjoinedGroupsTask host, boolean[] flags, Handler.Callback callback) {
        return new UnjoinedGroupKeyErrorCallback(host, flags, callback);
    }
}
