/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

public class ShareOpenGraphObject {

    private final Map<String, String> mStrings;

    private ShareOpenGraphObject(Builder builder) {
        mStrings = new HashMap<String, String>(builder.mStrings);
    }

    public String getString(String key) {
        return mStrings.get(key);
    }

    public static class Builder {

        private final Map<String, String> mStrings = new HashMap<String, String>();

        public Builder putString(String key, String value) {
            mStrings.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
