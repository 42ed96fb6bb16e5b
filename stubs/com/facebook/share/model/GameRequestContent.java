/*
 * Stand-in for the Facebook SDK's game request content (a sign-in service, not rebuilt here).
 */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {

    private final String message;
    private final List<String> recipients;
    private final String data;
    private final String title;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
        data = builder.data;
        title = builder.title;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public static final class Builder {
        private String message;
        private List<String> recipients;
        private String data;
        private String title;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
