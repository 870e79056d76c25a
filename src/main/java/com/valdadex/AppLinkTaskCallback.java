/*
 * Holds two strings and a callback until a Handler message arrives, then hands them with that
 * message to AuthManager.startAppLinkTask on the owner and returns its result as the handled flag.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class AppLinkTaskCallback implements Handler.Callback {
    private final AuthManager owner;
    private final String first;
    private final String second;
    private final Handler.Callback callback;

    private AppLinkTaskCallback( AuthManager owner, String first, String second, Handler.Callback callback) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return owner.startAppLinkTask( first, second, callback, message );
    }

    /**
     * Only way to build an instance; the constructor is private.
     */
    public static Handler.Callback create( AuthManager owner, String first, String second, Handler.Callback callback) {
        return new AppLinkTaskCallback( owner, first, second, callback );
    }
}
