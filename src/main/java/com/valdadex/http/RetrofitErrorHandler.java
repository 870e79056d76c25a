/*
 * Retrofit error hook used by every adapter in RestAdapters. It looks at the failed call's HTTP
 * status and, for most cases, posts a user-facing toast. It then hands the original RetrofitError
 * back, so the caller still sees the failure. Toasts go through mainHandler because this can run
 * off the main thread, and a Toast must be shown from the main looper.
 */
package com.valdadex.http;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valdadex.util.UiUtil;

import java.net.HttpURLConnection;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitErrorHandler implements ErrorHandler {

    // Error toasts are posted to the main thread
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public Throwable handleError(RetrofitError cause) {
        // A null response means no HTTP answer arrived, for example after a network failure; the
        // else branch below covers that case.
        Response r = cause.getResponse();
        if (r != null) {
            switch (r.getStatus()) {
                // 403 and 401 show no toast, which leaves the caller alone to react to the
                // returned error.
                case HttpURLConnection.HTTP_FORBIDDEN:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    mainHandler.post(new Runnable() {
                        public void run() {
                            UiUtil.showToast("Something unexpected happened on server.Please try again later.",Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    mainHandler.post(new Runnable() {
                        public void run() {
                        }
                    });
                    break;
                case -1001:
                    // request timed out
                    mainHandler.post(new Runnable() {
                        public void run() {
                            UiUtil.showToast("Sorry, we could not contact the server. Please try again.",Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                case -1009:
                    // no internet connection
                    mainHandler.post(new Runnable() {
                        public void run() {
                            UiUtil.showToast("Internet connection appears to be offline.",Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                // Any other status, such as 404 or 503, gets the generic connection message.
                default:
                    mainHandler.post(new Runnable() {
                        public void run() {
                            UiUtil.showToast("Could not connect to the server. Please try again.",Toast.LENGTH_SHORT);
                        }
                    });
            }
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    UiUtil.showToast("Could not connect to the server. Please try again.",Toast.LENGTH_SHORT);
                }
            });
        }
        // Returning cause itself means the caller gets the original RetrofitError, not a wrapped
        // one.
        return cause;
    }
}
