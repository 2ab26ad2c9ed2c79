/*
 * Stand-in for the Android ffmpeg wrapper library, written for this project from the way the app
 * calls it. It is not the real library: it runs the system ffmpeg (/usr/bin/ffmpeg).
 */
package org.ffmpeg.android;

public class ShellUtils {

    public interface ShellCallback {

        /** One line of ffmpeg's output. */
        void shellOut(String shellLine);

        /** The encoded share of the input, from 0 to 100. */
        void progress(int progress);

        void processComplete(int exitValue);
    }
}
