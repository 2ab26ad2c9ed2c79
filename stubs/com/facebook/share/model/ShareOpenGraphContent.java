/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareOpenGraphContent extends ShareContent {

    private final String mPreviewPropertyName;
    private final ShareOpenGraphAction mAction;

    private ShareOpenGraphContent(Builder builder) {
        super(builder.mContentUrl);
        mPreviewPropertyName = builder.mPreviewPropertyName;
        mAction = builder.mAction;
    }

    public String getPreviewPropertyName() {
        return mPreviewPropertyName;
    }

    public ShareOpenGraphAction getAction() {
        return mAction;
    }

    public static class Builder {

        private Uri mContentUrl;
        private String mPreviewPropertyName;
        private ShareOpenGraphAction mAction;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            mPreviewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            mAction = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
