/*
 * Captures a JoinedGroupsTask with a map, two lists, an int, a boolean array and two callbacks,
 * and on each message passes all of them to onGroupKeyDecrypted in the order create received them,
 * followed by the message. The map, lists and array are stored by reference and stay shared with
 * the caller, while the int is copied when the instance is built and never changes.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the message, with the captured state, to {@link AuthManager.JoinedGroupsTask}.
 */
final class JoinedGroupKeyDecryptedCallback implements Handler.Callback {

    private final AuthManager.JoinedGroupsTask host;
    private final HashMap map;
    private final ArrayList list1;
    /**
     * count is fixed at construction, unlike the shared containers beside it.
     */
    private final int count;
    private final ArrayList list2;
    private final Handler.Callback callback1;
    /**
     * Only the array reference is kept, so element writes the task makes through flags persist
     * after the call returns.
     */
    private final boolean[] flags;
    private final Handler.Callback callback2;

    private JoinedGroupKeyDecryptedCallback(
            AuthManager.JoinedGroupsTask host, HashMap map, ArrayList list1, int count, ArrayList list2,
            Handler.Callback callback1, boolean[] flags, Handler.Callback callback2) {
        this.host = host;
        this.map = map;
        this.list1 = list1;
        this.count = count;
        this.list2 = list2;
        this.callback1 = callback1;
        this.flags = flags;
        this.callback2 = callback2;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The boolean result goes back to the Handler unchanged.
        return host.onGroupKeyDecrypted(map, list1, count, list2, callback1, flags, callback2, message);
    }

    public static Handler.Callback create(
            AuthManager.JoinedGroupsTask host, HashMap map, ArrayList list1, int count, ArrayList list2,
            Handler.Callback callback1, boolean[] flags, Handler.Callback callback2) {
        return new JoinedGroupKeyDecryptedCallback(host, map, list1, count, list2, callback1, flags, callback2);
    }
}
