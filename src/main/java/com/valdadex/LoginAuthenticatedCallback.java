/*
 * Forwards each message to onAuthenticated on the LoginTask given to create and returns that
 * method's result; no other state is kept.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the message to {@link AuthManager.LoginTask}.
 */
final class LoginAuthenticatedCallback implements Handler.Callback {

    private final AuthManager.LoginTask host;

    private LoginAuthenticatedCallback(AuthManager.LoginTask host) {
        this.host = host;
    }

    @Override
    public boolean handleMessage(Message message) {
        return host.onAuthenticated(message);
    }

    public static Handler.Callback create(AuthManager.LoginTask host) {
        return new LoginAuthenticatedCallback(host);
    }
}
