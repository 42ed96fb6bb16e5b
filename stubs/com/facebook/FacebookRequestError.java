/*
 * Stand-in for the Facebook SDK's Graph request error (a sign-in service, not rebuilt here).
 */
package com.facebook;

public final class FacebookRequestError {

    private final int requestStatusCode;
    private final String errorMessage;

    public FacebookRequestError(int requestStatusCode, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorMessage: " + errorMessage + "}";
    }
}
