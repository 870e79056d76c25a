/*
 * Keeps a name string and a success and an error callback until a Handler message comes, then
 * calls onTextDecrypted on the owner with them and the message, returning its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class UnlockTextCallback implements Handler.Callback {
    private final BayunOperations owner;
    private final String name;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private UnlockTextCallback( BayunOperations owner, String name, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.name = name;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        // The dispatched message is passed last; the owner's return value becomes the handled
        // flag.
        return owner.onTextDecrypted( name, callback, errorCallback, message );
    }

    /**
     * Static factory; the constructor is private.
     */
    public static Handler.Callback create( BayunOperations owner, String name, Handler.Callback callback, Handler.Callback errorCallback) {
        return new UnlockTextCallback( owner, name, callback, errorCallback );
    }
}
