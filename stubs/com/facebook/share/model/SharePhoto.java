/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto {

    private final Uri mImageUrl;

    private SharePhoto(Builder builder) {
        mImageUrl = builder.mImageUrl;
    }

    public Uri getImageUrl() {
        return mImageUrl;
    }

    public static class Builder {

        private Uri mImageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
