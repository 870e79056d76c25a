/*
 * Captures an UnjoinedGroupsTask with a map, an int, a list, a boolean array and two callbacks,
 * and on each message calls onGroupKeyDecrypted on that task with them, in create's order, plus
 * the message. The map, list and array are stored by reference and so stay shared with the caller,
 * while the int is a copy fixed when the instance is built.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the message, with the captured state, to {@link AuthManager.UnjoinedGroupsTask}.
 */
final class UnjoinedGroupKeyDecryptedCallback implements Handler.Callback {

    private final AuthManager.UnjoinedGroupsTask host;
    private final HashMap map;
    /**
     * count sits between the map and the list both in create and in the call to the task.
     */
    private final int count;
    private final ArrayList list;
    private final Handler.Callback callback1;
    /**
     * Only the array reference is kept, so element writes the task makes through flags persist
     * after the call returns.
     */
    private final boolean[] flags;
    private final Handler.Callback callback2;

    private UnjoinedGroupKeyDecryptedCallback(
            AuthManager.UnjoinedGroupsTask host, HashMap map, int count, ArrayList list,
            Handler.Callback callback1, boolean[] flags, Handler.Callback callback2) {
        this.host = host;
        this.map = map;
        this.count = count;
        this.list = list;
        this.callback1 = callback1;
        this.flags = flags;
        this.callback2 = callback2;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returns the task's boolean unchanged to the Handler.
        return host.onGroupKeyDecrypted(map, count, list, callback1, flags, callback2, message);
    }

    public static Handler.Callback create(
            AuthManager.UnjoinedGroupsTask host, HashMap map, int count, ArrayList list,
            Handler.Callback callback1, boolean[] flags, Handler.Callback callback2) {
        return new UnjoinedGroupKeyDecryptedCallback(host, map, count, list, callback1, flags, callback2);
    }
}
