/*
 * Serves as the fetchPublicKey error handler in shareGroupKeyWithMember. forwardError re-reports
 * the message's "BayunError" string, or an empty one if it is absent, to the wrapped callback.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class ErrorForwardCallback implements Handler.Callback {

    private final Handler.Callback callback;

    private ErrorForwardCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return GroupOperations.forwardError(callback, msg);
    }

    public static Handler.Callback create(Handler.Callback callback) {
        return new ErrorForwardCallback(callback);
    }

}
