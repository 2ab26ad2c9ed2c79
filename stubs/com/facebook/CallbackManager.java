/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook;

import android.content.Intent;

/**
 * Results are delivered at once by LoginManager and ShareDialog, so nothing waits here for an
 * activity result.
 */
public interface CallbackManager {

    /**
     * @return false: the result was not one the stand-in handles.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
