package com.valdadex;

import android.os.Handler;
import android.os.Message;

import com.valdadex.util.BayunException;
import com.valdadex.util.KeyVault;
import com.valdadex.util.SecurityUtil;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrofit callback for employee registration. callback2 is the failure path for every error in
 * this class.
 */
class DialogControllerStepB implements Callback {
    final Handler.Callback callback1;
    final Handler.Callback callback2;
    final Handler.Callback callback3;
    final Handler.Callback callback4;
    final AuthManager.LinkedLoginTask task;

    DialogControllerStepB(AuthManager.LinkedLoginTask employeeRegisterTask, Handler.Callback callback, Handler.Callback callback2, Handler.Callback callback3, Handler.Callback callback4) {
        this.task = employeeRegisterTask;
        this.callback1 = callback;
        this.callback2 = callback2;
        this.callback3 = callback3;
        this.callback4 = callback4;
    }

    public void success(Object obj, Response response) {
        // Unchecked cast: the response body must be a HashMap<String, Object>.
        handleResponse((HashMap<String, Object>) obj, response);
    }

    public void handleResponse(HashMap<String, Object> result, Response response) {
        try {
            // A BayunException thrown while the auth call is being set up is reported through
            // callback2. It does not propagate.
            SecurityUtil.authenticate(TwoLevelMapCallback.create(this, result, this.callback1, this.callback2, this.callback3, this.callback4), this.callback2);
        } catch (BayunException e) {
            this.task.owner.reportBayunException(e, this.callback2);
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        this.task.owner.reportRetrofitError(retrofitError, this.callback2);
    }

    /**
     * Always returns false. With no twoFAToken it finishes through the first callback, and
     * otherwise it starts the second-factor task.
     */
    boolean handleAuthResult(HashMap<String, Object> decodedJson, Handler.Callback callback, Handler.Callback callback2, Handler.Callback callback3, Handler.Callback callback4, Message message) {
        // The auth token and its expiry are stored before the two-factor check, so they are kept
        // on both paths.
        KeyVault.getInstance().put("auth_token", (String) decodedJson.get("authToken"));
        SecurityUtil.store.putString("auth_expiration_time", (String) decodedJson.get("authTokenExpiry"));
        String twoFactorToken = (String) decodedJson.get("twoFAToken");
        // A null or empty token means no second factor is required.
        if (twoFactorToken == null || twoFactorToken.isEmpty()) {
            if (callback != null) {
                callback.handleMessage(null);
            }
            return false;
        }
        // A two-factor token was issued: store it and continue with the second factor
        KeyVault.getInstance().put("twoFAToken", twoFactorToken);
        this.task.owner.new SecurityQuestionsTask().execute(callback, callback2, callback3, callback4);
        return false;
    }
}
