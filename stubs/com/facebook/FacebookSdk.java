/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Nothing needs setting up: the stand-in reads its state through the Context given to each
     * login.
     */
    public static void sdkInitialize(Context context) {
    }
}
