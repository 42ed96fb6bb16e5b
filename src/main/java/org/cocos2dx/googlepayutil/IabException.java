package org.cocos2dx.googlepayutil;

/**
 * Thrown by IabHelper's blocking calls; carries the failed result.
 */
public class IabException extends Exception {
    private final IabResult result;

    /**
     * The code and message become the result that getResult returns.
     */
    public IabException(int response, String message) {
        super(message);
        result = new IabResult(response, message);
    }

    public IabResult getResult() {
        return result;
    }
}
