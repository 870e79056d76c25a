/*
 * Holds a byte array, two ints, a string and two callbacks until a Handler message arrives, then
 * passes them in that order, followed by the message, to onDataEncrypted on the owner and returns
 * its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class LockDataCallback implements Handler.Callback {
    private final BayunOperations owner;
    private final byte[] data;
    /**
     * firstIndex and secondIndex are forwarded exactly as given; onDataEncrypted decides what they
     * mean.
     */
    private final int firstIndex;
    private final int secondIndex;
    private final String text;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private LockDataCallback( BayunOperations owner, byte[] data, int firstIndex, int secondIndex, String text, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.data = data;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.text = text;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return owner.onDataEncrypted( data, firstIndex, secondIndex, text, callback, errorCallback, message );
    }

    /**
     * Parameter order matches the constructor and onDataEncrypted, with data before the two ints.
     */
    public static Handler.Callback create( BayunOperations owner, byte[] data, int firstIndex, int secondIndex, String text, Handler.Callback callback, Handler.Callback errorCallback) {
        return new LockDataCallback( owner, data, firstIndex, secondIndex, text, callback, errorCallback );
    }
}
