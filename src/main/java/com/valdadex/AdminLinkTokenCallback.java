/*
 * Binds a map and a callback now so that AdminLinkCallback.saveTokenAndNotify can run with them
 * later, when a Handler delivers a message; the private constructor leaves create as the only way
 * to build one.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Delegates the message to the static method {@link AdminLinkCallback#saveTokenAndNotify}.
 */
final class AdminLinkTokenCallback implements Handler.Callback {

    private final HashMap map;
    private final Handler.Callback callback;

    private AdminLinkTokenCallback(HashMap map, Handler.Callback callback) {
        this.map = map;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The boolean from saveTokenAndNotify goes back to the Handler unchanged.
        return AdminLinkCallback.saveTokenAndNotify(map, callback, message);
    }

    public static Handler.Callback create(HashMap map, Handler.Callback callback) {
        return new AdminLinkTokenCallback(map, callback);
    }
}
