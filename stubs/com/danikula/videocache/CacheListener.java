/*
 * Stand-in for the videocache library, written for this project from the way the app calls it.
 * It is not the real library: there is no local proxy server, videos are downloaded to a file
 * in the background and played from that file once it is complete.
 */
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {

    /**
     * Called on the main thread while the file for url downloads, and with 100 once it is
     * complete.
     */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
