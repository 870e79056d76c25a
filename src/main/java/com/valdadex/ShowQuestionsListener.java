/*
 * Forwards a click to dismissAndShowQuestions on the owner, with the dialog, raw list, activity
 * and the two callbacks captured at creation, and the clicked view last.
 */
package com.valdadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

final class ShowQuestionsListener implements View.OnClickListener {
    private final AuthManager owner;
    private final AlertDialog dialog;
    private final ArrayList list;
    /**
     * The activity is held by reference for as long as this listener exists.
     */
    private final Activity activity;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private ShowQuestionsListener( AuthManager owner, AlertDialog dialog, ArrayList list, Activity activity, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.dialog = dialog;
        this.list = list;
        this.activity = activity;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onClick( View view) {
        // The activity comes before the callbacks here, unlike ShowPassphraseListener, which
        // passes it last.
        owner.dismissAndShowQuestions( dialog, list, activity, callback, errorCallback, view );
    }

    /**
     * Only way to build an instance; the constructor is private.
     */
    public static View.OnClickListener create( AuthManager owner, AlertDialog dialog, ArrayList list, Activity activity, Handler.Callback callback, Handler.Callback errorCallback) {
        return new ShowQuestionsListener( owner, dialog, list, activity, callback, errorCallback );
    }
}
