/*
 * Stand-in for the Android ffmpeg wrapper library, written for this project from the way the app
 * calls it. It is not the real library: it runs the system ffmpeg (/usr/bin/ffmpeg).
 */
package org.ffmpeg.android;

/**
 * A video file and the settings to encode it with. Numbers left at 0 and strings left null are
 * not passed to ffmpeg.
 */
public class Clip {

    public String path;

    public int width;
    public int height;

    public String videoFilter;
    public String aspect;
    public String videoFps;
    /** kbit/s */
    public int videoBitrate;

    /** kbit/s */
    public int audioBitrate;
    public int audioChannels;
    /** Hz */
    public int audioFreq;

    public Clip(String path) {
        this.path = path;
    }
}
