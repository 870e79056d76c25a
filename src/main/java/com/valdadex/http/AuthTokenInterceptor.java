/*
 * One shared, stateless Retrofit interceptor that adds the auth-token headers to each request by
 * deferring to RestAdapters.addAuthHeaders.
 */
package com.valdadex.http;

import retrofit.RequestInterceptor;

final class AuthTokenInterceptor implements RequestInterceptor {

    private static final AuthTokenInterceptor instance = new AuthTokenInterceptor();

    private AuthTokenInterceptor() {
    }

    @Override
    public void intercept(RequestFacade requestFacade) {
        RestAdapters.addAuthHeaders(requestFacade);
    }

    public static RequestInterceptor getInstance() {
        return instance;
    }
}
