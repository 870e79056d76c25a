/*
 * Holds two ints, two strings and two callbacks until a Handler message arrives, then passes them,
 * followed by the message, to handleLockTextPolicy on the owner and returns its result as the
 * handled flag.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class LockTextPolicyCallback implements Handler.Callback {
    private final BayunOperations owner;
    private final int firstIndex;
    private final int secondIndex;
    /**
     * firstText and secondText share a type, so swapping them at the call to create would compile
     * without error; their order is kept all the way to handleLockTextPolicy.
     */
    private final String firstText;
    private final String secondText;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private LockTextPolicyCallback( BayunOperations owner, int firstIndex, int secondIndex, String firstText, String secondText, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.firstText = firstText;
        this.secondText = secondText;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return owner.handleLockTextPolicy( firstIndex, secondIndex, firstText, secondText, callback, errorCallback, message );
    }

    /**
     * Only way to build an instance; the constructor is private, and the parameter order matches
     * handleLockTextPolicy.
     */
    public static Handler.Callback create( BayunOperations owner, int firstIndex, int secondIndex, String firstText, String secondText, Handler.Callback callback, Handler.Callback errorCallback) {
        return new LockTextPolicyCallback( owner, firstIndex, secondIndex, firstText, secondText, callback, errorCallback );
    }
}
