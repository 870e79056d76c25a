package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class FileAccessCallback implements Handler.Callback {
    private final BayunOperations owner;
    private final String key;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private FileAccessCallback( BayunOperations owner, String key, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.key = key;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        // Forwards the captured key and both callbacks, with the dispatched message last; the
        // owner's return value tells the Handler whether the message was consumed.
        return owner.checkFileAccess( key, callback, errorCallback, message );
    }

    /**
     * Static factory; the constructor is private.
     */
    public static Handler.Callback create( BayunOperations owner, String key, Handler.Callback callback, Handler.Callback errorCallback) {
        return new FileAccessCallback( owner, key, callback, errorCallback );
    }
}
