/*
 * Binds an AuthManager and two callbacks so that, when a message arrives, startAuthFlow runs on
 * that manager with both callbacks and the message. The private constructor leaves create as the
 * only way to build one.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the message, with two callbacks, to {@link AuthManager}.
 */
final class AuthFlowCallback implements Handler.Callback {

    private final AuthManager host;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;

    private AuthFlowCallback(AuthManager host, Handler.Callback callback1, Handler.Callback callback2) {
        this.host = host;
        this.callback1 = callback1;
        this.callback2 = callback2;
    }

    @Override
    public boolean handleMessage(Message message) {
        // callback1 and callback2 keep the order they had in create, so swapping them there swaps
        // them here too.
        return host.startAuthFlow(callback1, callback2, message);
    }

    public static Handler.Callback create(AuthManager host, Handler.Callback callback1, Handler.Callback callback2) {
        return new AuthFlowCallback(host, callback1, callback2);
    }
}
