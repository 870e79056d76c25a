/*
 * Binds an AuthManager to an Activity, two strings, two callbacks and a tag string, and on each
 * message calls startProfileSync with them in create's order plus the message, returning that
 * method's result. Every message one instance handles reuses the same activity and strings.
 */
package com.valdadex;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Hands the message, with the captured activity, strings and callbacks, to {@link AuthManager}.
 */
final class ProfileSyncCallback implements Handler.Callback {

    private final AuthManager host;
    private final Activity activity;
    private final String text1;
    private final String text2;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;
    /**
     * tag is passed last, after both callbacks, not next to text1 and text2.
     */
    private final String tag;

    private ProfileSyncCallback(AuthManager host, Activity activity, String text1, String text2, Handler.Callback callback1, Handler.Callback callback2, String tag) {
        this.host = host;
        this.activity = activity;
        this.text1 = text1;
        this.text2 = text2;
        this.callback1 = callback1;
        this.callback2 = callback2;
        this.tag = tag;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The boolean from startProfileSync goes back to the Handler unchanged.
        return host.startProfileSync(activity, text1, text2, callback1, callback2, tag, message);
    }

    public static Handler.Callback create(AuthManager host, Activity activity, String text1, String text2, Handler.Callback callback1, Handler.Callback callback2, String tag) {
        return new ProfileSyncCallback(host, activity, text1, text2, callback1, callback2, tag);
    }
}
