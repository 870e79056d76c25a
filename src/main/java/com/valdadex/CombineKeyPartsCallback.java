/*
 * Captures an AuthManager, four lists and two callbacks so that combineKeyParts can later run on
 * that manager with all of them plus the delivered message. Only the list references are stored,
 * not copies, so changes made to those lists between create and handleMessage are seen by
 * combineKeyParts.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Hands the message, with four lists and two callbacks, to {@link AuthManager}.
 */
final class CombineKeyPartsCallback implements Handler.Callback {

    private final AuthManager host;
    /**
     * The four lists keep their positional order from create through to combineKeyParts, list1
     * first and list4 last.
     */
    private final ArrayList list1;
    private final ArrayList list2;
    private final ArrayList list3;
    private final ArrayList list4;
    private final Handler.Callback callback1;
    private final Handler.Callback callback2;

    private CombineKeyPartsCallback(
            AuthManager host,
            ArrayList list1, ArrayList list2, ArrayList list3, ArrayList list4,
            Handler.Callback callback1, Handler.Callback callback2) {
        this.host = host;
        this.list1 = list1;
        this.list2 = list2;
        this.list3 = list3;
        this.list4 = list4;
        this.callback1 = callback1;
        this.callback2 = callback2;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The boolean from combineKeyParts is returned unchanged as the Handler.Callback result.
        return host.combineKeyParts(list1, list2, list3, list4, callback1, callback2, message);
    }

    public static Handler.Callback create(
            AuthManager host,
            ArrayList list1, ArrayList list2, ArrayList list3, ArrayList list4,
            Handler.Callback callback1, Handler.Callback callback2) {
        return new CombineKeyPartsCallback(host, list1, list2, list3, list4, callback1, callback2);
    }
}
