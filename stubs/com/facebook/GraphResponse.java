/*
 * Stand-in for the Facebook SDK's Graph response (a sign-in service, not rebuilt here). Its
 * connection reports the HTTP status the stand-in graph answered with.
 */
package com.facebook;

public class GraphResponse {

    private final String rawResponse;
    private final FacebookRequestError error;
    private final Connection connection;

    /**
     * Unlike the SDK's HttpURLConnection, this holds only a status.
     */
    public static class Connection {
        private final int responseCode;

        Connection(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    GraphResponse(int responseCode, String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
        this.connection = new Connection(responseCode);
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public Connection getConnection() {
        return connection;
    }
}
