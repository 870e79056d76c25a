/*
 * Keeps a key string and a success and an error callback until a Handler message comes, then calls
 * checkTextAccess on the owner with them and the message, returning its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class TextAccessCallback implements Handler.Callback {
    private final BayunOperations owner;
    private final String key;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private TextAccessCallback( BayunOperations owner, String key, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.key = key;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        // The owner's return value tells the Handler whether the message was consumed.
        return owner.checkTextAccess( key, callback, errorCallback, message );
    }

    /**
     * Static factory; the constructor is private.
     */
    public static Handler.Callback create( BayunOperations owner, String key, Handler.Callback callback, Handler.Callback errorCallback) {
        return new TextAccessCallback( owner, key, callback, errorCallback );
    }
}
