/*
 * Sends a click to the static AuthManager.dismissWithError with the captured callback, list and
 * dialog and the clicked view; no owner instance or error callback is held.
 */
package com.valdadex;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

final class QuestionsCancelListener implements View.OnClickListener {
    private final Handler.Callback callback;
    /**
     * Raw ArrayList held by reference, so dismissWithError sees its contents at click time.
     */
    private final ArrayList list;
    private final AlertDialog dialog;

    private QuestionsCancelListener( Handler.Callback callback, ArrayList list, AlertDialog dialog) {
        this.callback = callback;
        this.list = list;
        this.dialog = dialog;
    }

    @Override
    public void onClick( View view) {
        AuthManager.dismissWithError( callback, list, dialog, view );
    }

    public static View.OnClickListener create( Handler.Callback callback, ArrayList list, AlertDialog dialog) {
        return new QuestionsCancelListener( callback, list, dialog );
    }
}
