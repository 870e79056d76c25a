/*
 * Handles the server reply to a request made by AuthManager.EmployeeLinkTask. A successful reply
 * map goes to SecurityUtil.authenticate with a callback built by EmployeeLinkTokenCallback. A
 * failure whose error body says the employee already exists in the company starts a LoginTask with
 * the owner's credentials, true and all four callbacks. Any other failure goes to the owner's
 * reportRetrofitError. It follows the same steps as AdminLinkCallback, differing only in the
 * message it matches and the token callback it builds.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

import com.valdadex.http.model.ErrorInfo;
import com.valdadex.util.BayunException;
import com.valdadex.util.KeyVault;
import com.valdadex.util.SecurityUtil;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrofit callback for linking an employee. onFailure receives every error.
 */
class EmployeeLinkCallback implements Callback {
    final Handler.Callback onSuccess;
    final Handler.Callback onFailure;
    final Handler.Callback onSecurityQuestions;
    final Handler.Callback onPassphrase;
    final AuthManager.EmployeeLinkTask task;

    EmployeeLinkCallback(AuthManager.EmployeeLinkTask employeeLinkTask, Handler.Callback onSuccess, Handler.Callback onFailure, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase) {
        this.task = employeeLinkTask;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onSecurityQuestions = onSecurityQuestions;
        this.onPassphrase = onPassphrase;
    }

    public void success(Object response, Response r) {
        // Unchecked cast: a body that is not a HashMap fails here with ClassCastException.
        handleResponse((HashMap<String, Object>) response, r);
    }

    public void handleResponse(HashMap<String, Object> response, Response r) {
        try {
            SecurityUtil.authenticate(EmployeeLinkTokenCallback.create(response, this.onSuccess), this.onFailure);
        } catch (BayunException error) {
            this.task.owner.reportBayunException(error, this.onFailure);
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        ErrorInfo errorInfo = (ErrorInfo) retrofitError.getBodyAs(ErrorInfo.class);
        String errorMsgInfo = errorInfo != null ? errorInfo.getErrorMessage() : null;
        // Example: an error body message in all capitals still matches because the comparison
        // ignores case, provided the error itself has a non-null message; a null error body leaves
        // errorMsgInfo null and falls through to reportRetrofitError.
        if (retrofitError.getMessage() == null || !"Employee with the given employeeId already exists in the company".equalsIgnoreCase(errorMsgInfo)) {
            this.task.owner.reportRetrofitError(retrofitError, this.onFailure);
        } else {
            // The employee already exists: authenticate again with the stored credentials
            this.task.owner.new LoginTask().execute(this.task.owner.credentials, true, this.onSuccess, this.onFailure, this.onSecurityQuestions, this.onPassphrase);
        }
    }

    /**
     * Stores the token and its expiry, then notifies onSuccess with a null Message. It always
     * returns false.
     */
    static boolean saveTokenAndNotify(HashMap<String, Object> decodedJson, Handler.Callback onSuccess, Message message) {
        KeyVault.getInstance().put("auth_token", (String) decodedJson.get("authToken"));
        SecurityUtil.store.putString("auth_expiration_time", (String) decodedJson.get("authTokenExpiry"));
        if (onSuccess != null) {
            onSuccess.handleMessage(null);
        }
        return false;
    }
}
