/*
 * Stand-in for the Android ffmpeg wrapper library, written for this project from the way the app
 * calls it. It is not the real library: it runs the system ffmpeg (/usr/bin/ffmpeg).
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FfmpegController {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /**
     * @param tempDir not used: ffmpeg needs no working files
     * @throws IOException when ffmpeg cannot be run
     */
    public FfmpegController(Context context, File tempDir) throws IOException {
        if (!new File(FFMPEG).canExecute()) {
            throw new IOException("Cannot run " + FFMPEG);
        }
    }

    /**
     * Encodes in to out with out's settings, blocking until ffmpeg ends. Each output line goes to
     * shellOut, the share encoded so far to progress, and ffmpeg's exit value to processComplete.
     */
    public void processVideo(Clip in, Clip out, boolean enableExperimental, ShellUtils.ShellCallback callback) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(FFMPEG);
        command.add("-nostdin");
        command.add("-y");
        // Filters are written for the stored frames, so ffmpeg must not rotate them first.
        command.add("-noautorotate");
        command.add("-i");
        command.add(in.path);
        if (out.videoFilter != null) {
            command.add("-vf");
            command.add(out.videoFilter);
        }
        if (out.aspect != null) {
            command.add("-aspect");
            command.add(out.aspect);
        }
        if (out.videoFps != null) {
            command.add("-r");
            command.add(out.videoFps);
        }
        if (out.videoBitrate > 0) {
            command.add("-b:v");
            command.add(out.videoBitrate + "k");
        }
        if (out.audioBitrate > 0) {
            command.add("-b:a");
            command.add(out.audioBitrate + "k");
        }
        if (out.audioChannels > 0) {
            command.add("-ac");
            command.add(Integer.toString(out.audioChannels));
        }
        if (out.audioFreq > 0) {
            command.add("-ar");
            command.add(Integer.toString(out.audioFreq));
        }
        if (enableExperimental) {
            command.add("-strict");
            command.add("experimental");
        }
        command.add(out.path);

        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        double duration = 0;
        // readLine also ends a line at the carriage returns ffmpeg puts between progress reports.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                callback.shellOut(line);
                Matcher matcher = DURATION.matcher(line);
                if (duration == 0 && matcher.find()) {
                    duration = seconds(matcher);
                }
                matcher = TIME.matcher(line);
                if (duration > 0 && matcher.find()) {
                    callback.progress((int) Math.min(100, seconds(matcher) * 100 / duration));
                }
            }
        } finally {
            reader.close();
        }
        callback.processComplete(process.waitFor());
    }

    private static double seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600
                + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3));
    }
}
