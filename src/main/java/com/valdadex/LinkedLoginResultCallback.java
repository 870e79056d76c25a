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
    private final Handler.Callback onSuccess;
    private final Handler.Callback onFailure;
    private final Handler.Callback onSecurityQuestions;
    private final Handler.Callback onPassphrase;

    private LinkedLoginResultCallback(
            LinkedLoginCallback host,
            HashMap map,
            Handler.Callback onSuccess,
            Handler.Callback onFailure,
            Handler.Callback onSecurityQuestions,
            Handler.Callback onPassphrase) {
        this.host = host;
        this.map = map;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onSecurityQuestions = onSecurityQuestions;
        this.onPassphrase = onPassphrase;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The four callbacks share one type, so their order here must match handleAuthResult's
        // parameters exactly; a swap would compile and silently reroute the results.
        return host.handleAuthResult(map, onSuccess, onFailure, onSecurityQuestions, onPassphrase, message);
    }

    public static Handler.Callback create(
            LinkedLoginCallback host,
            HashMap map,
            Handler.Callback onSuccess,
            Handler.Callback onFailure,
            Handler.Callback onSecurityQuestions,
            Handler.Callback onPassphrase) {
        return new LinkedLoginResultCallback(host, map, onSuccess, onFailure, onSecurityQuestions, onPassphrase);
    }
}
