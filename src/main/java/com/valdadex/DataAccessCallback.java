/*
 * Keeps a byte array and a success and an error callback until a Handler message comes, then calls
 * checkAndUnlockData on the owner with them and the message, returning its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class DataAccessCallback implements Handler.Callback {
    private final BayunOperations owner;
    /**
     * Stored by reference, so changes to the array before dispatch are visible to
     * checkAndUnlockData.
     */
    private final byte[] data;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private DataAccessCallback( BayunOperations owner, byte[] data, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.data = data;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return owner.checkAndUnlockData( data, callback, errorCallback, message );
    }

    public static Handler.Callback create( BayunOperations owner, byte[] data, Handler.Callback callback, Handler.Callback errorCallback) {
        return new DataAccessCallback( owner, data, callback, errorCallback );
    }
}
