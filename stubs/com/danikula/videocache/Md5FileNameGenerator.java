/*
 * Stand-in for the videocache library, written for this project from the way the app calls it.
 * It is not the real library: there is no local proxy server, videos are downloaded to a file
 * in the background and played from that file once it is complete.
 */
package com.danikula.videocache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names the file by the MD5 of the url, keeping the url's extension if it has one.
 */
public class Md5FileNameGenerator implements FileNameGenerator {

    private static final int MAX_EXTENSION_LENGTH = 4;

    private final File mDirectory;

    public Md5FileNameGenerator(File directory) {
        mDirectory = directory;
    }

    @Override
    public File generate(String url) {
        String name = md5(url);
        String extension = getExtension(url);
        if (extension != null) {
            name = name + "." + extension;
        }
        return new File(mDirectory, name);
    }

    private static String getExtension(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // The host name is not part of the path: "http://host.com" has no extension.
        int pathStart = path.indexOf('/', path.indexOf("://") + 3);
        if (pathStart >= 0 && slash >= pathStart && dot > slash && path.length() - dot - 1 > 0 && path.length() - dot - 1 <= MAX_EXTENSION_LENGTH) {
            return path.substring(dot + 1);
        }
        return null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
