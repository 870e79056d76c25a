package com.valdadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

/**
 * Like QuestionsConfirmListener, but it also carries an activity. The activity is held by
 * reference for as long as this listener exists.
 */
final class ShowPassphraseListener implements View.OnClickListener {
    private final AuthManager owner;
    private final AlertDialog dialog;
    private final ArrayList list;
    /**
     * callback and errorCallback share a type, so their order at create must match
     * dismissAndShowPassphrase.
     */
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;
    private final Activity activity;

    /**
     * Unlike ShowQuestionsListener, the activity comes last here, after both callbacks. The two
     * classes take the same six values in different orders.
     */
    private ShowPassphraseListener( AuthManager owner, AlertDialog dialog, ArrayList list, Handler.Callback callback, Handler.Callback errorCallback, Activity activity) {
        this.owner = owner;
        this.dialog = dialog;
        this.list = list;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.activity = activity;
    }

    @Override
    public void onClick( View view) {
        // The dialog comes first and the activity comes last, matching dismissAndShowPassphrase.
        owner.dismissAndShowPassphrase( dialog, list, callback, errorCallback, activity, view );
    }

    public static View.OnClickListener create( AuthManager owner, AlertDialog dialog, ArrayList list, Handler.Callback callback, Handler.Callback errorCallback, Activity activity) {
        return new ShowPassphraseListener( owner, dialog, list, callback, errorCallback, activity );
    }
}
