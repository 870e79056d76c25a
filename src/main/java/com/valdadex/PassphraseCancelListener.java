/*
 * Turns a click into a call to the static AuthManager.dismissPassphraseWithError, supplying the
 * callback, text field and dialog captured by create along with the clicked view.
 */
package com.valdadex;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

/**
 * On a click, hands the callback, the input field and the dialog to {@link AuthManager}.
 */
final class PassphraseCancelListener implements View.OnClickListener {

    private final Handler.Callback callback;
    private final EditText input;
    /**
     * The dialog type is written out as android.app.AlertDialog because it is not imported.
     */
    private final android.app.AlertDialog dialog;

    private PassphraseCancelListener(Handler.Callback callback, EditText input, android.app.AlertDialog dialog) {
        this.callback = callback;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        AuthManager.dismissPassphraseWithError(callback, input, dialog, view);
    }

    public static View.OnClickListener create(Handler.Callback callback, EditText input, android.app.AlertDialog dialog) {
        return new PassphraseCancelListener(callback, input, dialog);
    }
}
