package org.cocos2dx.googlepayutil;

/**
 * The outcome of a billing operation: one of Google Play's billing response codes (0 ok, 1 user
 * canceled, 7 item already owned, ...) or one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    /**
     * Either a store code, zero or positive, or one of IabHelper's negative codes.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 succeeds. Canceled (1) and every negative code are failures.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
