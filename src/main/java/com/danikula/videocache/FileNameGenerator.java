package com.danikula.videocache;

import java.io.File;

/**
 * Generator for file names.
 *
 */
public interface FileNameGenerator {

    /**
     * Generates the file for the given url.
     */
    File generate(String url);
}
