package com.valdadex;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

/**
 * Routes confirmation of the questions dialog to the owner. The list is a raw ArrayList held by
 * reference, so the owner sees whatever it contains at click time.
 */
final class QuestionsConfirmListener implements View.OnClickListener {
    private final AuthManager owner;
    private final ArrayList list;
    private final AlertDialog dialog;
    /**
     * callback and errorCallback share a type, so swapping them at create compiles and sends
     * results to the wrong one.
     */
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    /**
     * Private; create is the only path. It takes the arguments in the same order as
     * verifySecurityAnswers.
     */
    private QuestionsConfirmListener( AuthManager owner, ArrayList list, AlertDialog dialog, Handler.Callback callback, Handler.Callback errorCallback) {
        this.owner = owner;
        this.list = list;
        this.dialog = dialog;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void onClick( View view) {
        // The argument order here differs from ShowPassphraseListener: the list comes before
        // the dialog.
        owner.verifySecurityAnswers( list, dialog, callback, errorCallback, view );
    }

    public static View.OnClickListener create( AuthManager owner, ArrayList list, AlertDialog dialog, Handler.Callback callback, Handler.Callback errorCallback) {
        return new QuestionsConfirmListener( owner, list, dialog, callback, errorCallback );
    }
}
