/*
 * Holds a JoinedGroupsTask, a boolean array and one callback, and on each message calls
 * onGroupKeyError on that task with them, returning its result to the Handler.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the message, with the flags array and a callback, to {@link AuthManager.JoinedGroupsTask}.
 */
final class JoinedGroupKeyErrorCallback implements Handler.Callback {

    private final AuthManager.JoinedGroupsTask host;
    /**
     * Only the array reference is kept, so its elements stay shared with whoever passed it to
     * create.
     */
    private final boolean[] flags;
    private final Handler.Callback callback;

    private JoinedGroupKeyErrorCallback(AuthManager.JoinedGroupsTask host, boolean[] flags, Handler.Callback callback) {
        this.host = host;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        return host.onGroupKeyError(flags, callback, message);
    }

    public static Handler.Callback create(AuthManager.JoinedGroupsTask host, boolean[] flags, Handler.Callback callback) {
        return new JoinedGroupKeyErrorCallback(host, flags, callback);
    }
}
