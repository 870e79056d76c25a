/*
 * Retrofit request interceptor that adds the app headers to each outgoing request, using the app
 * secret given to create and handing the header work to RestAdapters.addAppHeaders.
 */
package com.valdadex.http;

import retrofit.RequestInterceptor;

final class AppSecretInterceptor implements RequestInterceptor {

    private final String appSecret;

    private AppSecretInterceptor(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public void intercept(RequestInterceptor.RequestFacade requestFacade) {
        RestAdapters.addAppHeaders(appSecret, requestFacade);
    }

    public static RequestInterceptor create(String appSecret) {
        return new AppSecretInterceptor(appSecret);
    }
}
