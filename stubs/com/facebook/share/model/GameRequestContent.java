/*
 * Stand-in for the Facebook SDK's game request content (a sign-in service, not rebuilt here). The
 * stand-in dialog records the data and the recipients; the message and title are not kept.
 */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {

    private final List<String> recipients;
    private final String data;

    private GameRequestContent(Builder builder) {
        recipients = builder.recipients;
        data = builder.data;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getData() {
        return data;
    }

    public static final class Builder {
        private List<String> recipients;
        private String data;

        public Builder setMessage(String message) {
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
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
