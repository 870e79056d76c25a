/*
 * Defers a call to AuthManager.startAdminLinkTask until a Handler delivers a message. create packs
 * the owner, a map, three strings and four callbacks into an instance, and handleMessage forwards
 * them unchanged, with the incoming message appended as the last argument.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Captures a raw map, three strings and four callbacks for startAdminLinkTask. The map is held by
 * reference, so changes to it before dispatch are seen.
 */
final class AdminLinkTaskCallback implements Handler.Callback {
    private final AuthManager owner;
    private final HashMap map;
    private final String first;
    private final String second;
    private final String third;
    private final Handler.Callback callback;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;
    private final Handler.Callback callback3;

    private AdminLinkTaskCallback( AuthManager owner, HashMap map, String first, String second, String third, Handler.Callback callback, Handler.Callback callback1, Handler.Callback callback2, Handler.Callback callback3) {
        this.owner = owner;
        this.map = map;
        this.first = first;
        this.second = second;
        this.third = third;
        this.callback = callback;
        this.callback1 = callback1;
        this.callback2 = callback2;
        this.callback3 = callback3;
    }

    @Override
    public boolean handleMessage( Message message) {
        // The result of startAdminLinkTask is passed straight back, so the owner decides whether
        // the message counts as handled.
        return owner.startAdminLinkTask( map, first, second, third, callback, callback1, callback2, callback3, message );
    }

    /**
     * Only way to build an instance, since the constructor is private; it returns the interface
     * type, so callers see only Handler.Callback.
     */
    public static Handler.Callback create( AuthManager owner, HashMap map, String first, String second, String third, Handler.Callback callback, Handler.Callback callback1, Handler.Callback callback2, Handler.Callback callback3) {
        return new AdminLinkTaskCallback( owner, map, first, second, third, callback, callback1, callback2, callback3 );
    }
}
