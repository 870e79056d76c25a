/*
 * Turns a click into a call to the static AuthManager.saveDoNotShowPreference, passing the check
 * box and callback captured at creation along with the clicked view.
 */
package com.valdadex;

import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

final class CheckBoxClickListener implements View.OnClickListener {
    private final CheckBox checkBox;
    private final Handler.Callback callback;

    private CheckBoxClickListener( CheckBox checkBox, Handler.Callback callback) {
        this.checkBox = checkBox;
        this.callback = callback;
    }

    @Override
    public void onClick( View view) {
        // No owner instance is needed because the target method is static.
        AuthManager.saveDoNotShowPreference( checkBox, callback, view );
    }

    public static View.OnClickListener create( CheckBox checkBox, Handler.Callback callback) {
        return new CheckBoxClickListener( checkBox, callback );
    }
}
