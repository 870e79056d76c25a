package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Holds the arguments of a pending file encryption so they survive until the handler fires. Every
 * field is final, so each instance serves exactly one request and is never reused.
 */
final class LockFileCallback implements Handler.Callback {
    private final BayunOperations owner;
    private final String name;
    /**
     * first and second are both int, so their order is checked only by eye. They reach
     * onFileEncrypted in the order stored.
     */
    private final int first;
    private final int second;
    private final String text;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    /**
     * Arguments are stored without checks, so a null name or text is passed on as null.
     */
    private LockFileCallback( BayunOperations owner, String name, int first, int second, String text, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.name = name;
        this.first = first;
        this.second = second;
        this.text = text;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        // The incoming message goes to the owner with the captured values, and the owner's return
        // value decides whether the message counts as handled.
        return owner.onFileEncrypted( name, first, second, text, callback, errorCallback, message );
    }

    /**
     * This is the only factory, since the constructor is private.
     */
    public static Handler.Callback create( BayunOperations owner, String name, int first, int second, String text, Handler.Callback callback, Handler.Callback errorCallback) {
        return new LockFileCallback( owner, name, first, second, text, callback, errorCallback );
    }
}
