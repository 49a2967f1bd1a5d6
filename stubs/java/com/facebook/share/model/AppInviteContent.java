// Stand-in for the Facebook SDK's app invite content: holds what the caller gives it.
package com.facebook.share.model;

public final class AppInviteContent {
    /**
     * These are public fields here; the SDK's class keeps them private behind getApplinkUrl and
     * getPreviewImageUrl.
     */
    public final String applinkUrl;
    public final String previewImageUrl;

    private AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String url) {
            applinkUrl = url;
            return this;
        }

        public Builder setPreviewImageUrl(String url) {
            previewImageUrl = url;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
