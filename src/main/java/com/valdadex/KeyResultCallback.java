/*
 * Carries a key type and two callbacks, as created by KeyManager.requestKey, and on handleMessage
 * runs the static KeyManager.handleKeyResult with them and the message, returning its result.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class KeyResultCallback implements Handler.Callback {
    /**
     * 0, 1 or 2 selects a key pair in handleKeyResult; other values generate nothing.
     */
    private final int type;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private KeyResultCallback( int type, Handler.Callback callback, Handler.Callback errorCallback) {
        this.type = type;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage( Message message) {
        return KeyManager.handleKeyResult( type, callback, errorCallback, message );
    }

    public static Handler.Callback create( int type, Handler.Callback callback, Handler.Callback errorCallback) {
        return new KeyResultCallback( type, callback, errorCallback );
    }
}
