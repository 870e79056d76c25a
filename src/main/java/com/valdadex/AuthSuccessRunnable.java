package com.valdadex;

import android.os.Handler;

/**
 * Runnable that keeps the credentials and callback so that AuthManager.notifyAuthSuccess can be run
 * later, for example on another thread.
 */
final class AuthSuccessRunnable implements Runnable {
    private final Handler.Callback callback;
    private final AuthManager owner;
    /**
     * The password stays in this object as a String until the runnable is released.
     */
    private final String password;
    private final String username;

    private AuthSuccessRunnable(AuthManager owner, String username, String password, Handler.Callback callback) {
        this.owner = owner;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    /**
     * Use this factory; the constructor is private.
     */
    public static Runnable create(AuthManager owner, String username, String password, Handler.Callback callback) {
        return new AuthSuccessRunnable(owner, username, password, callback);
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this Runnable.
        owner.notifyAuthSuccess(username, password, callback);
    }
}
