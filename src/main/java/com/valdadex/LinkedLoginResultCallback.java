package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Hands the message, with the map and the four callbacks, to
 * {@link LinkedLoginCallback#handleAuthResult}.
 */
final class LinkedLoginResultCallback implements Handler.Callback {

    /**
     * The map is held by reference, not copied, so changes made to it by other code before the
     * message arrives are seen here.
     */
    private final LinkedLoginCallback host;
    private final HashMap map;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;
    private final Handler.Callback callback3;
    private final Handler.Callback callback4;

    /**
     * The constructor is private, so instances come only from create. Nothing is checked here; a
     * null host fails only when a message arrives.
     */
    private LinkedLoginResultCallback(
            LinkedLoginCallback host,
            HashMap map,
            Handler.Callback callback1,
            Handler.Callback callback2,
            Handler.Callback callback3,
            Handler.Callback callback4) {
        // Each field is assigned once and never changed, so one instance passes the same arguments
        // with every message it handles.
        this.host = host;
        this.map = map;
        this.callback1 = callback1;
        this.callback2 = callback2;
        this.callback3 = callback3;
        this.callback4 = callback4;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The four callbacks share one type, so their order here must match handleAuthResult's
        // parameters exactly; a swap would compile and silently reroute the results.
        return host.handleAuthResult(map, callback1, callback2, callback3, callback4, message);
    }

    /**
     * The return type is the bare Handler.Callback, so callers cannot reach the captured fields.
     */
    public static Handler.Callback create(
            LinkedLoginCallback host,
            HashMap map,
            Handler.Callback callback1,
            Handler.Callback callback2,
            Handler.Callback callback3,
            Handler.Callback callback4) {
        return new LinkedLoginResultCallback(host, map, callback1, callback2, callback3, callback4);
    }
}
