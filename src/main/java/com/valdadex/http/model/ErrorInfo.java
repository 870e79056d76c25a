package com.valdadex.http.model;

/**
 * Error body of the key server: {"errorMessage": "..."}.
 */
public class ErrorInfo {
    /**
     * There is no setter, so the value comes only from deserializing an error body; otherwise it
     * stays null.
     */
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
