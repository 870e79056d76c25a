package com.valdadex.util;

/**
 * Unchecked error of the library. Its message is the BayunError code that reaches the app.
 */
public class BayunException extends RuntimeException {

    /**
     * The argument becomes getMessage(), so pass a BayunError code, not free text.
     */
    public BayunException(String bayunError) {
        super(bayunError);
    }
}
