/*
 * Shows the system confirm-device-credential screen as soon as it is created and reports the
 * user's answer through the static callbacks in SecurityUtil. onActivityResult hands the result
 * code to a background task and finishes at once. On RESULT_OK the task clears the
 * device-credential-pending flag and calls successCallback. On any other result it sends
 * errorCallback a message whose data Bundle carries an error string.
 */
package com.valdadex;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.valdadex.constants.DisplayConstants;
import com.valdadex.util.SecurityUtil;

public class EmptyActivity extends Activity {
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(DisplayConstants.authRequiredTitle, DisplayConstants.authRequiredMessage);
        startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and leave the activity open.
        if (requestCode == this.requestCode) {
            DeviceCredentialTask deviceCredentialTask = new DeviceCredentialTask();
            Integer[] params = {resultCode};
            deviceCredentialTask.execute(params);
            // finish does not wait for the task, which calls the callbacks on its background
            // thread rather than on the main thread.
            finish();
        }
    }

    private class DeviceCredentialTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... params) {
            if (params[0] == RESULT_OK) {
                SecurityUtil.setDeviceCredentialPending(false);

                if (SecurityUtil.successCallback != null)
                    SecurityUtil.successCallback.handleMessage(null);

            } else {
                if (SecurityUtil.errorCallback != null) {
                    Message returnMessage = Message.obtain();
                    Bundle responseData = new Bundle();
                    returnMessage.setData(responseData);
                    responseData.putString("BayunError", "BayunErrorDeviceAuthenticationRequired");
                    SecurityUtil.errorCallback.handleMessage(returnMessage);
                }
            }
            return null;
        }
    }
}
