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
 * Retrofit callback for the login of an employee whose app is linked. onFailure is the failure
 * path for every error in this class.
 */
class LinkedLoginCallback implements Callback {
    final Handler.Callback onSuccess;
    final Handler.Callback onFailure;
    final Handler.Callback onSecurityQuestions;
    final Handler.Callback onPassphrase;
    final AuthManager.LinkedLoginTask task;

    /**
     * The four Handler callbacks share one type, so a swap would compile. Callers must keep this
     * exact order.
     */
    LinkedLoginCallback(AuthManager.LinkedLoginTask linkedLoginTask, Handler.Callback onSuccess, Handler.Callback onFailure, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase) {
        this.task = linkedLoginTask;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onSecurityQuestions = onSecurityQuestions;
        this.onPassphrase = onPassphrase;
    }

    public void success(Object obj, Response response) {
        // Unchecked cast: the response body must be a HashMap<String, Object>.
        handleResponse((HashMap<String, Object>) obj, response);
    }

    /**
     * LinkedLoginResultCallback is given this instance, the response map and all four callbacks.
     */
    public void handleResponse(HashMap<String, Object> result, Response response) {
        try {
            // A BayunException thrown while the auth call is being set up is reported through
            // onFailure. It does not propagate.
            SecurityUtil.authenticate(LinkedLoginResultCallback.create(this, result, this.onSuccess, this.onFailure, this.onSecurityQuestions, this.onPassphrase), this.onFailure);
        } catch (BayunException e) {
            this.task.owner.reportBayunException(e, this.onFailure);
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Every Retrofit failure goes to onFailure. Unlike EmployeeLinkCallback, no server message
        // is treated specially here.
        this.task.owner.reportRetrofitError(retrofitError, this.onFailure);
    }

    /**
     * Always returns false. With no twoFAToken it finishes through onSuccess, and
     * otherwise it starts the second-factor task.
     */
    boolean handleAuthResult(HashMap<String, Object> decodedJson, Handler.Callback onSuccess, Handler.Callback onFailure, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase, Message message) {
        // The auth token and its expiry are stored before the two-factor check, so they are kept
        // on both paths.
        KeyVault.getInstance().put("auth_token", (String) decodedJson.get("authToken"));
        SecurityUtil.store.putString("auth_expiration_time", (String) decodedJson.get("authTokenExpiry"));
        // A value that is not a String throws ClassCastException. A missing key gives null, which
        // takes the onSuccess path.
        String twoFactorToken = (String) decodedJson.get("twoFAToken");
        // A null or empty token means no second factor is required.
        if (twoFactorToken == null || twoFactorToken.isEmpty()) {
            if (onSuccess != null) {
                // onSuccess receives a null Message, so it must not read the message.
                onSuccess.handleMessage(null);
            }
            return false;
        }
        // A two-factor token was issued: store it and continue with the second factor
        KeyVault.getInstance().put("twoFAToken", twoFactorToken);
        // The second-factor task gets all four callbacks, so its success or failure is reported by
        // that task.
        this.task.owner.new SecurityQuestionsTask().execute(onSuccess, onFailure, onSecurityQuestions, onPassphrase);
        return false;
    }
}
