/*
 * Holds an EmployeeGroupKeyTask, a string and two callbacks, and on each message calls
 * onGroupKeyDecrypted on that task with them and the message. It has the same shape as
 * IndexedCallback but is bound to a different task type.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the message, with a string and two callbacks, to {@link AuthManager.EmployeeGroupKeyTask}.
 */
final class OptionCallback implements Handler.Callback {

    private final AuthManager.EmployeeGroupKeyTask host;
    private final String key;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;

    private OptionCallback(AuthManager.EmployeeGroupKeyTask host, String key, Handler.Callback callback1, Handler.Callback callback2) {
        this.host = host;
        this.key = key;
        this.callback1 = callback1;
        this.callback2 = callback2;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The boolean returned is passed straight back to the Handler.
        return host.onGroupKeyDecrypted(key, callback1, callback2, message);
    }

    public static Handler.Callback create(AuthManager.EmployeeGroupKeyTask host, String key, Handler.Callback callback1, Handler.Callback callback2) {
        return new OptionCallback(host, key, callback1, callback2);
    }
}
