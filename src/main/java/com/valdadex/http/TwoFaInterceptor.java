package com.valdadex.http;

import retrofit.RequestInterceptor;

/**
 * A single stateless instance. The two-factor headers are read again for every request.
 */
final class TwoFaInterceptor implements RequestInterceptor {

    private static final TwoFaInterceptor instance = new TwoFaInterceptor();

    private TwoFaInterceptor() {
    }

    @Override
    public void intercept(RequestFacade requestFacade) {
        RestAdapters.addTwoFaHeaders(requestFacade);
    }

    public static RequestInterceptor getInstance() {
        return instance;
    }
}
