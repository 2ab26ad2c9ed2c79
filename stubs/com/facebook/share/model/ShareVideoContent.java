/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {

    private final ShareVideo mVideo;

    private ShareVideoContent(Builder builder) {
        super(null);
        mVideo = builder.mVideo;
    }

    public ShareVideo getVideo() {
        return mVideo;
    }

    public static class Builder {

        private ShareVideo mVideo;

        public Builder setVideo(ShareVideo video) {
            mVideo = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
