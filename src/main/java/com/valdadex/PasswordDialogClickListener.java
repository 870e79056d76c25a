/*
 * Forwards a button click to onPassphraseConfirmed on the owner, together with the input field,
 * the success and error callbacks, the dialog captured at creation and the clicked view.
 */
package com.valdadex;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

final class PasswordDialogClickListener implements View.OnClickListener {
    private final AuthManager owner;
    private final EditText input;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;
    /**
     * Kept so that onPassphraseConfirmed receives the dialog the click came from; this listener
     * does not dismiss it itself.
     */
    private final AlertDialog dialog;

    private PasswordDialogClickListener( AuthManager owner, EditText input, Handler.Callback callback, Handler.Callback errorCallback, AlertDialog dialog) {
        this.owner = owner;
        this.input = input;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.dialog = dialog;
    }

    @Override
    public void onClick( View view) {
        owner.onPassphraseConfirmed( input, callback, errorCallback, dialog, view );
    }

    /**
     * Only way to build an instance; the constructor is private.
     */
    public static View.OnClickListener create( AuthManager owner, EditText input, Handler.Callback callback, Handler.Callback errorCallback, AlertDialog dialog) {
        return new PasswordDialogClickListener( owner, input, callback, errorCallback, dialog );
    }
}
