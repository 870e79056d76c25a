/*
 * Holds two ints, a byte array, a string and two callbacks until a Handler message arrives, then
 * calls handleLockDataPolicy on the owner with them and the message, returning its result as the
 * handled flag.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class LockDataPolicyCallback implements Handler.Callback {
    private final BayunOperations owner;
    /**
     * The ints come before the data here, unlike LockDataCallback, where data comes first; callers
     * must use the order of this factory.
     */
    private final int firstIndex;
    private final int secondIndex;
    private final byte[] data;
    private final String text;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private LockDataPolicyCallback( BayunOperations owner, int firstIndex, int secondIndex, byte[] data, String text, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.data = data;
        this.text = text;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return owner.handleLockDataPolicy( firstIndex, secondIndex, data, text, callback, errorCallback, message );
    }

    /**
     * Only way to build an instance; the constructor is private.
     */
    public static Handler.Callback create( BayunOperations owner, int firstIndex, int secondIndex, byte[] data, String text, Handler.Callback callback, Handler.Callback errorCallback) {
        return new LockDataPolicyCallback( owner, firstIndex, secondIndex, data, text, callback, errorCallback );
    }
}
