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
 * Retrofit callback for linking an admin and company. callback2 receives every error.
 */
class DialogControllerStepF implements Callback {
    final Handler.Callback callback1;
    final Handler.Callback callback2;
    final Handler.Callback callback3;
    final Handler.Callback callback4;
    final AuthManager.AdminLinkTask task;

    DialogControllerStepF(AuthManager.AdminLinkTask adminLinkTask, Handler.Callback callback, Handler.Callback callback2, Handler.Callback callback3, Handler.Callback callback4) {
        this.task = adminLinkTask;
        this.callback1 = callback;
        this.callback2 = callback2;
        this.callback3 = callback3;
        this.callback4 = callback4;
    }

    public void success(Object response, Response metadata) {
        // Unchecked cast: the response body must be a HashMap<String, Object>.
        handleResponse((HashMap<String, Object>) response, metadata);
    }

    public void handleResponse(HashMap<String, Object> response, Response metadata) {
        try {
            SecurityUtil.authenticate(MapCallbackF.create(response, this.callback1), this.callback2);
        } catch (BayunException e) {
            this.task.owner.reportBayunException(e, this.callback2);
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // The error body may not be an ErrorInfo, so the message is null-checked before it is
        // compared.
        ErrorInfo errorInfo = (ErrorInfo) retrofitError.getBodyAs(ErrorInfo.class);
        String errorMsgInfo = errorInfo != null ? errorInfo.getErrorMessage() : null;
        // Only the exact "company exists" message, compared ignoring case, leads to
        // re-authentication. Any other failure goes to onError.
        if (retrofitError.getMessage() == null || !"Company with the given name already exists".equalsIgnoreCase(errorMsgInfo)) {
            this.task.owner.reportRetrofitError(retrofitError, this.callback2);
        } else {
            // The company already exists: authenticate again with the stored credentials
            this.task.owner.new LoginTask().execute(this.task.owner.credentials, true, this.callback1, this.callback2, this.callback3, this.callback4);
        }
    }

    /**
     * Stores the token and its expiry, then notifies the callback with a null Message. It always
     * returns false.
     */
    static boolean saveTokenAndNotify(HashMap<String, Object> decodedJson, Handler.Callback callback, Message message) {
        KeyVault.getInstance().put("auth_token", (String) decodedJson.get("authToken"));
        SecurityUtil.store.putString("auth_expiration_time", (String) decodedJson.get("authTokenExpiry"));
        if (callback != null) {
            callback.handleMessage(null);
        }
        return false;
    }
}
