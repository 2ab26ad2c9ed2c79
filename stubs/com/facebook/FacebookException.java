/*
 * Stand-in for the Facebook SDK, written for this project from the way the app calls it.
 * It is not the real library: no network, login and sharing succeed at once.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
