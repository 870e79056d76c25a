/*
 * Binds an activity and one username and password pair to a later Handler message, so the code
 * that delivers the message needs no access to them. The boolean from the owner's method is
 * returned as is, which tells the Handler whether the message was consumed.
 */
package com.valdadex;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Handler callback that keeps the activity, the credentials and the callback, and hands each
 * message to AuthManager.handleCredentialsDialog.
 */
final class CredentialsDialogCallback implements Handler.Callback {
    private final Handler.Callback callback;
    private final AuthManager owner;
    private final String password;
    private final String username;
    private final Activity activity;

    private CredentialsDialogCallback(AuthManager owner, Activity activity, String username, String password, Handler.Callback callback) {
        this.owner = owner;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    /**
     * Static factory that returns the interface type; the private constructor makes this the only
     * way to build one.
     */
    public static Handler.Callback create(AuthManager owner, Activity activity, String username, String password, Handler.Callback callback) {
        return new CredentialsDialogCallback(owner, activity, username, password, callback);
    }

    @Override
    public boolean handleMessage(Message message) {
        return owner.handleCredentialsDialog(activity, username, password, callback, message);
    }
}
