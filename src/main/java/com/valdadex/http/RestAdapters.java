/*
 * Builds the Retrofit adapters that talk to the key server, each pairing the same endpoint, log
 * level and error handler with one of three interceptors. The auth and two-factor adapters are
 * built once when the class loads and are then shared. createAdapter builds a fresh adapter on
 * each call around a given app secret. The add*Headers helpers are what the interceptors call for
 * each request. They read the app id from SecurityUtil.store, and for auth and two-factor they
 * also read the token and app secret from KeyVault at request time, so a value stored there later
 * is used by the next request.
 */
package com.valdadex.http;

import com.valdadex.constants.DisplayConstants;
import com.valdadex.util.KeyVault;
import com.valdadex.util.SecurityUtil;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class RestAdapters {

    /**
     * The adapters below read these fields, and static fields initialise in textual order, so
     * these must stay above the adapters.
     */
    private static final RequestInterceptor authTokenInterceptor = AuthTokenInterceptor.getInstance();
    private static final RequestInterceptor twoFaInterceptor = TwoFaInterceptor.getInstance();

    private static final RestAdapter authAdapter = new RestAdapter.Builder()
            .setEndpoint(getEndpoint())
            .setRequestInterceptor(authTokenInterceptor)
            .setLogLevel(DisplayConstants.logLevel)
            .setErrorHandler(new RetrofitErrorHandler())
            .build();

    private static final RestAdapter twoFaAdapter = new RestAdapter.Builder()
            .setEndpoint(getEndpoint())
            .setRequestInterceptor(twoFaInterceptor)
            .setLogLevel(DisplayConstants.logLevel)
            .setErrorHandler(new RetrofitErrorHandler())
            .build();


    /**
     * Unlike the shared adapters, each call returns a new adapter with the app secret fixed into
     * its interceptor, and with its own RetrofitErrorHandler.
     */
    public static RestAdapter createAdapter(String appSecret) {
        RequestInterceptor appSecretInterceptor = AppSecretInterceptor.create(appSecret);

        return new RestAdapter.Builder()
                .setEndpoint(getEndpoint())
                .setRequestInterceptor(appSecretInterceptor)
                .setLogLevel(DisplayConstants.logLevel)
                .setErrorHandler(new RetrofitErrorHandler())
                .build();
    }

    public static RestAdapter getAuthAdapter() {
        return authAdapter;
    }

    public static RestAdapter getTwoFaAdapter() {
        return twoFaAdapter;
    }

    /**
     * The key server's address; the system property "bayun.endpoint" points the library at
     * another server, such as a stand-in on this machine.
     */
    private static String getEndpoint() {
        // The default applies only when the property is unset. The property is read when each
        // adapter is built, so setting it after the class loads does not change the two shared
        // adapters.
        return System.getProperty("bayun.endpoint", "https://lms.vendor.example/lms");
    }


    static void addAppHeaders(String appSecret, RequestInterceptor.RequestFacade requestFacade) {
        // Unlike the other two helpers, the app secret here comes from the interceptor rather than
        // from KeyVault, so this path does not need KeyVault to hold an appSecret.
        String applicationId = SecurityUtil.store.getString("app_id");

        requestFacade.addHeader("Accept-Language", "en-US,en;q=0.8");
        requestFacade.addHeader("app_secret", appSecret);
        requestFacade.addHeader("application_id", applicationId);
    }

    static void addTwoFaHeaders(RequestInterceptor.RequestFacade requestFacade) {
        String twofaToken = KeyVault.getInstance().get("twoFAToken");
        String appSecret = KeyVault.getInstance().get("appSecret");
        String applicationId = SecurityUtil.store.getString("app_id");

        requestFacade.addHeader("twofa_token", twofaToken);
        requestFacade.addHeader("app_secret", appSecret);
        requestFacade.addHeader("application_id", applicationId);
        requestFacade.addHeader("Accept-Language", "en-US,en;q=0.8");
    }

    static void addAuthHeaders(RequestInterceptor.RequestFacade requestFacade) {
        String authToken = KeyVault.getInstance().get("auth_token");
        String appSecret = KeyVault.getInstance().get("appSecret");
        String applicationId = SecurityUtil.store.getString("app_id");

        requestFacade.addHeader("auth_token", authToken);
        requestFacade.addHeader("app_secret", appSecret);
        requestFacade.addHeader("application_id", applicationId);
        requestFacade.addHeader("Accept-Language", "en-US,en;q=0.8");
    }
}
