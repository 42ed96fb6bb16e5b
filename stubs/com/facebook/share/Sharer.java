/*
 * Stand-in for the Facebook SDK's sharer (a sign-in service, not rebuilt here).
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        @Override
        public String toString() {
            return "{Result postId:" + postId + "}";
        }
    }
}
