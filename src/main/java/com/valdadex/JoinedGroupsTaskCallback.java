/*
 * Holds a success and an error callback until a Handler message arrives, then passes them with the
 * message to startJoinedGroupsTask on the owner and returns its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class JoinedGroupsTaskCallback implements Handler.Callback {
    private final AuthManager owner;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private JoinedGroupsTaskCallback( AuthManager owner, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return owner.startJoinedGroupsTask( callback, errorCallback, message );
    }

    /**
     * Only way to build an instance; the constructor is private.
     */
    public static Handler.Callback create( AuthManager owner, Handler.Callback callback, Handler.Callback errorCallback) {
        return new JoinedGroupsTaskCallback( owner, callback, errorCallback );
    }
}
