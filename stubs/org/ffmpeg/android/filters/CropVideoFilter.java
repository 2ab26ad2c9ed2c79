/*
 * Stand-in for the Android ffmpeg wrapper library, written for this project from the way the app
 * calls it. It is not the real library: it runs the system ffmpeg (/usr/bin/ffmpeg).
 */
package org.ffmpeg.android.filters;

/**
 * ffmpeg's crop filter: a width x height rectangle whose top left corner is at x, y.
 */
public class CropVideoFilter {

    private final String mWidth;
    private final String mHeight;
    private final String mX;
    private final String mY;

    public CropVideoFilter(String width, String height, String x, String y) {
        mWidth = width;
        mHeight = height;
        mX = x;
        mY = y;
    }

    public String getFilterString() {
        return "crop=" + mWidth + ":" + mHeight + ":" + mX + ":" + mY;
    }
}
